/*
 * Builds a screen for filing a financial-services help request. When it opens and a connection is
 * present, it shows a loader and fetches a service catalog by HTTP GET, keeps the JSON array in
 * result and fills the spinner with one name per entry, so a spinner position doubles as an index
 * into result. Picked documents are read whole into memory, encoded in Base64 and added to the
 * static mDataSet list, which the grid adapter shows and updateState counts to turn the attach
 * button on or off. The create button posts the note, the chosen service id and name, the employee
 * id and three attachment slots as form fields. The reply text decides which dialog is shown next.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Mesa;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calbevan.mi_red_calbevan.aliatuniversidades.Adapters.DocumentosAdapter;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.MainActivity;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.App;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.CheckConnection;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.FragmentChanger;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Login;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.MySingleton;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Models.DocumentoModel;
import com.calbevan.mi_red_calbevan.aliatuniversidades.R;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.brouding.simpledialog.SimpleDialog;
import com.leo.simplearcloader.SimpleArcDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment keeps catalog data, the spinner choice and the attachments between asynchronous
 * callbacks. The list, its adapter and both buttons are static fields because the static
 * updateState reads them, so they hold whatever the latest onCreateView assigned.
 */
public class ServiciosFinancierosController extends Fragment {

    /**
     * Endpoint that receives the form POST built in uploadImage.
     */
    String UPLOAD_URL = "https://portal.example/webservicenew/remedy/upload.php";
    /**
     * Tags the picker launch so onActivityResult handles only the result that performFileSearch
     * started.
     */
    private static final int READ_REQUEST_CODE = 42;
    /**
     * Starts empty and is replaced by the catalog array. Until then getObjByName finds no entry
     * and returns "".
     */
    private JSONArray result;
    private ArrayList<String> cases;
    private EditText txtaProblema;
    private Spinner spServicio;
    private static Button btnAdjuntar, btnCrear;
    private ImageView backButton, info;
    private RecyclerView rv_documentos;
    private static DocumentosAdapter mAdapter;
    private static ArrayList<DocumentoModel> mDataSet;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Both stay null until the spinner reports a first selection, and getParams sends them as they
     * are.
     */
    private String idServicio, nombreServicio;
    private TextView txtCaracters;
    private int maxCaracters = 0;
    /**
     * A single progress dialog is shared by the catalog fetch and the upload. Each response path
     * and each error dialog cancels it.
     */
    private SimpleArcDialog loader = null;

    public ServiciosFinancierosController() {
    }

    /**
     * Views are looked up after getData is queued, which works because Volley delivers its reply
     * later on the main thread, after this method has returned and spServicio has been assigned.
     */
    @Nullable @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_servicios_financieros_controller, container, false);
        // Without a connection the toast is shown and the screen is left.
        if(!CheckConnection.getConection(getActivity())){
            Toast.makeText(getActivity(),"Se requiere conexión a internet para continuar",Toast.LENGTH_LONG).show();
            getFragmentManager().popBackStack();
            // On this path the view is returned with no listeners or data bound.
            return view;
        }
        // The limit is read only once the connection check has passed, because the counter in the
        // text watcher depends on it.
        maxCaracters = getContext().getResources().getInteger(R.integer.max_characters);
        loader = App.getLoader(getActivity());
        loader.show();
        cases = new ArrayList<>();
        result = new JSONArray();
        getData();
        txtaProblema    = (EditText)view.findViewById(R.id.txtaProblema);
        spServicio      = (Spinner)view.findViewById(R.id.spServicio);
        btnAdjuntar     = (Button)view.findViewById(R.id.btnAdjuntar);
        btnCrear        = (Button)view.findViewById(R.id.btnCrear);
        backButton      = (ImageView)view.findViewById(R.id.backButton);
        info            = (ImageView)view.findViewById(R.id.info);
        rv_documentos   = (RecyclerView)view.findViewById(R.id.rv_documentos);
        txtCaracters    = (TextView)view.findViewById(R.id.txtCaracteres);
        // Must run after every findViewById above, because it attaches listeners to those views.
        initServiciosFinancieros();
        return view;
    }

    private void initServiciosFinancieros() {
        // Each new view starts with an empty attachment list. The adapter and updateState share
        // this same list object.
        mDataSet = new ArrayList<>();
        rv_documentos.setHasFixedSize(true);
        layoutManager = new GridLayoutManager(getActivity(),3);
        rv_documentos.setLayoutManager(layoutManager);
        mAdapter = new DocumentosAdapter(mDataSet,"FINANCIEROS");
        rv_documentos.setAdapter(mAdapter);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // The keyboard is hidden using the root view before the fragment is popped, so it
                // does not stay open on the previous screen.
                View rootView = ServiciosFinancierosController.this.getView().getRootView();
                MainActivity.hideKeyboard(getActivity(),rootView);
                getFragmentManager().popBackStack();
            }
        });

        txtaProblema.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override public void afterTextChanged(Editable editable) {
                // The counter is the resource limit minus the current length. With a limit of 500
                // and 20 typed characters, the label reads 480.
                int currentCharacters = editable.toString().length();
                txtCaracters.setText("Caracteres restantes: "+(maxCaracters-currentCharacters));
            }
        });

        info.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                new SimpleDialog.Builder(getActivity())
                        .setTitle("Consejos de solicitud")
                        .setContent(getString(R.string.tooltip), 3)
                        .setBtnConfirmTextColor("#FF9C00")
                        .setBtnConfirmText("Aceptar")
                        .onConfirm(new SimpleDialog.BtnCallback() {
                            @Override
                            public void onClick(SimpleDialog dialog, SimpleDialog.BtnAction which) {
                                dialog.cancel();
                            }
                        }).show();
            }
        });

        btnAdjuntar.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                performFileSearch();
            }
        });

        btnCrear.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // Reads the current field values and attachments when the request body is built,
                // not at click time.
                uploadImage();
            }
        });

        spServicio.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Position i reads entry i of result. For example, picking the third spinner row reads
            // result[2], which lines up because getCases added exactly one row per entry, in
            // order.
            @Override public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                nombreServicio=getObjByName(i,"Nombre_del_servicio");
                idServicio    =getObjByName(i,"ID_del_servicio");
            }

            @Override public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Sends a GET for the catalog with Volley's default retry policy. A parse failure shows an
     * alert that leaves the screen when confirmed, and a network failure shows a dialog that pops
     * the fragment.
     */
    private void getData(){
        StringRequest stringRequest= new StringRequest("https://portal.example/webservicenew/remedy/catalogo.php?filtro=Servicios%20Financieros",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        // Once the screen is gone there is no activity for the spinner or a dialog.
                        if(!isAdded()) return;
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            // result is assigned before getCases runs, so the spinner rows and
                            // getObjByName use the same array.
                            result=jsonObject.getJSONArray("result");
                            getCases(result);
                        }
                        catch (JSONException e){
                            e.printStackTrace();
                            // The redirect flag is true, so confirming this alert also pops the
                            // fragment.
                            makeErrorAlert("Alerta","Por el momento estamos dando mantenimiento a esta sección, puedes usar nuestro apoyo adicional de servicio en contáctanos.",true);
                        }
                        // Reached after both a successful parse and a caught parse error, so the
                        // loader is closed in either case.
                        if(loader!=null) loader.cancel();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        if(!isAdded()) return;
                        if(loader!=null) loader.cancel();
                        // Posts the dialog to the main thread of the activity.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override public void run() {
                                new SimpleDialog.Builder(getActivity())
                                        .setTitle("Error")
                                        .setContent(" Por el momento estamos dando mantenimiento a nuestros sistemas, lamentamos el inconveniente, intenta más tarde.", 3)
                                        .setBtnConfirmTextColor("#FF9C00")
                                        .setBtnConfirmText("Aceptar")
                                        .onConfirm(new SimpleDialog.BtnCallback() {
                                            @Override
                                            public void onClick(SimpleDialog dialog, SimpleDialog.BtnAction which) {
                                                // The confirm handler pops the fragment, so the user
                                                // goes back to the previous screen.
                                                if(dialog!=null)dialog.cancel();
                                                getFragmentManager().popBackStack();
                                                dialog.cancel();
                                            }
                                        }).show();
                            }
                        });
                    }
                });
        MySingleton.getmInstance(getActivity()).addToRequestQue(stringRequest);
    }

    /**
     * Appends one string per catalog entry to cases. Setting the adapter lets the spinner select
     * position 0, which fires onItemSelected and fills the service fields.
     */
    private void getCases(JSONArray j){
        // Entries without a name are logged and listed empty, so each spinner position stays the
        // index of its entry in result.
        for(int i=0;i<j.length();i++){
            try {
                JSONObject jsonObject = j.getJSONObject(i);
                cases.add(jsonObject.getString("Nombre_del_servicio"));
            }catch (JSONException e){
                e.printStackTrace();
                cases.add("");
            }
        }
        spServicio.setAdapter(new ArrayAdapter<>(getActivity(),android.R.layout.simple_list_item_1,cases));
    }

    /**
     * Returns field name of entry i in result as a string. If the index or the field is missing,
     * the JSON exception is logged and "" is returned.
     */
    private String getObjByName(int i,String name){
        String value="";
        try {
            JSONObject jsonObject = result.getJSONObject(i);
            value=jsonObject.getString(name);
        }catch (JSONException e){
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Opens the system document picker for any MIME type. CATEGORY_OPENABLE limits it to documents
     * whose content can be opened as a stream, which onActivityResult needs.
     */
    public void performFileSearch() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");                 // search for all documents
        startActivityForResult(intent, READ_REQUEST_CODE);
    }

    /**
     * Handles only an OK result for READ_REQUEST_CODE. It takes a display name from the provider,
     * falling back to the URI path when the query returns no cursor, then reads the bytes, builds
     * the preview and Base64 text, and appends the document.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (requestCode == READ_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            DocumentoModel mDocumentoModel = new DocumentoModel();
            // The empty URI is a placeholder that is replaced by the picked URI below.
            Uri uri = new Uri.Builder().build();
            File file = new File(resultData.getData().getPath());
            if(file.getAbsolutePath() != null){
                uri = resultData.getData();
                String displayName = null;
                Cursor returnCursor = getActivity().getContentResolver().query(uri,
                        null, null, null, null);
                if (returnCursor == null) {
                    displayName = uri.getPath();
                }else{
                    // Only the first row is read, and its DISPLAY_NAME column is taken as the file
                    // name.
                    returnCursor.moveToFirst();
                    int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    displayName = returnCursor.getString(nameIndex);
                    // The cursor is closed once the name has been read.
                    returnCursor.close();
                }
                mDocumentoModel.setDocumento_name(displayName);
                // convert to .byte[]
                try (InputStream is = getActivity().getContentResolver().openInputStream(uri)) {
                    byte[] inputData = getBytes(is);
                    // BitmapFactory returns null for bytes it cannot decode, so a document that is
                    // not an image gets a null preview.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(inputData,0, inputData.length);
                    mDocumentoModel.setImagePrev(bitmap);
                    // DEFAULT flags insert line breaks into the Base64 output.
                    String contentData = Base64.encodeToString(inputData,Base64.DEFAULT);
                    // The raw byte count is stored as text. A 2048-byte file gives "2048", and
                    // getParams later adds these counts together.
                    String contentBits = String.valueOf(inputData.length);
                    mDocumentoModel.setDocumento_content(contentData);
                    mDocumentoModel.setDocumento_bits(contentBits);
                    // The document is added only after every step above has succeeded, so a
                    // failure leaves the list unchanged.
                    mDataSet.add(mDocumentoModel);
                    mAdapter.notifyDataSetChanged();
                    // Runs after the list has grown, so the attach button reflects the new count.
                    updateState();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure while reading or encoding shows its message in an alert that
                    // keeps the user on this screen.
                    makeErrorAlert("Error en carga de documento",e.getMessage(),false);
                }
            }
        }
    }

    /**
     * With 0 to 2 documents the attach button is enabled. When a third is added, the size becomes
     * 3 and the button is disabled with the lighter background. It needs onCreateView to have
     * assigned the static fields first.
     */
    public static void updateState(){
        if(mDataSet.size() <= 2){
            btnAdjuntar.setEnabled(true);
            btnAdjuntar.setBackgroundResource(R.drawable.darkblue_button_rounded);
        }else{
            btnAdjuntar.setEnabled(false);
            btnAdjuntar.setBackgroundResource(R.drawable.lightblue_button_rounded);
        }
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1, so the whole file ends up in
     * memory. The stream is not closed here, because the caller's try block closes it.
     */
    public byte[] getBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];
        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }
        return byteBuffer.toByteArray();
    }

    /**
     * Shows the loader and queues a POST. Volley calls getParams when it builds the body, so the
     * fields reflect the state at send time.
     */
    public void uploadImage() {
        loader.show();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, UPLOAD_URL,
                new Response.Listener<String>() {
                    @Override public void onResponse(String s) {
                        // The loader is cancelled before the isAdded check, so it is closed even
                        // when the screen is gone.
                        if(loader!=null)loader.cancel();
                        if(!isAdded()) return;
                        // The reply is read as fields split on "|". The first field, with all
                        // whitespace removed, equal to "1" means the ticket was created. The
                        // second field (or the whole reply, when it has no "|") is the text shown
                        // to the user in both branches.
                        String[] mMessage = s.split("\\|");
                        if(mMessage[0].replaceAll("\\s+", "").equals("1")){
                            new SimpleDialog.Builder(getActivity())
                                    .setTitle("Mesa de ayuda")
                                    .setContent(mMessage.length > 1 ? mMessage[1] : s,3)
                                    .setBtnConfirmText("Sí, Vamos")
                                    .setBtnConfirmTextColor("#F49B07")
                                    .onConfirm(new SimpleDialog.BtnCallback() {
                                        @Override
                                        public void onClick(SimpleDialog dialog, SimpleDialog.BtnAction which) {
                                            // Confirming replaces this screen with
                                            // ConsultaController under the tag "CONSULTAM".
                                            FragmentManager fragmentManager = getFragmentManager();
                                            String tag = "CONSULTAM";
                                            FragmentChanger.changeFragment(tag,new ConsultaController(),fragmentManager);
                                        }
                                    })
                                    .setBtnCancelTextColor("#F49B07")
                                    .setBtnCancelText("No, regresar")
                                    .onCancel(new SimpleDialog.BtnCallback() {
                                        @Override
                                        public void onClick(SimpleDialog dialog, SimpleDialog.BtnAction which) {
                                            dialog.cancel();
                                            // Cancelling closes the dialog and returns to the
                                            // previous screen.
                                            getFragmentManager().popBackStack();
                                        }
                                    })
                                    .show();
                        }else{
                            if(loader!=null)loader.cancel();
                            new SimpleDialog.Builder(getActivity())
                                    .setTitle("Mesa de ayuda")
                                    .setContent(mMessage.length > 1 ? mMessage[1] : s,3)
                                    .setBtnConfirmText("Entendido")
                                    .setBtnConfirmTextColor("#F49B07")
                                    .onConfirm(new SimpleDialog.BtnCallback() {
                                        @Override
                                        public void onClick(SimpleDialog dialog, SimpleDialog.BtnAction which) {
                                            // Only the dialog is closed, so the user stays here
                                            // with the note and attachments intact.
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override public void onErrorResponse(VolleyError volleyError) {
                        if(loader!=null)loader.cancel();
                        if(!isAdded()) return;
                        new SimpleDialog.Builder(getActivity())
                                .setTitle("Mesa de ayuda")
                                .setContent("Hubo intermitencia en la comunicación.\nVerifica tú requerimiento si fue creado éxitosamente.",3)
                                .setBtnConfirmText("Vamos a revisar")
                                .setBtnConfirmTextColor("#F49B07")
                                .onConfirm(new SimpleDialog.BtnCallback() {
                                    @Override
                                    public void onClick(SimpleDialog dialog, SimpleDialog.BtnAction which) {
                                        dialog.dismiss();
                                        // After a network error, confirming pops the fragment.
                                        getFragmentManager().popBackStack();
                                    }
                                })
                                .show();
                    }
                }){
            @Override
            protected Map<String, String> getParams()  {
                // The note is sent with leading and trailing whitespace trimmed.
                String nota = txtaProblema.getText().toString().trim();
                // There are three slots each for name, content and size, one per attachment field
                // group in the form.
                String[] nomArc = new String[3];
                String[] binArc = new String[3];
                String[] bitArc = new String[3];
                int bitsSum = 0;
                // Empty slots get "none", "0" and "0". With one document, slot 0 holds its data
                // and slots 1 and 2 hold these placeholders.
                for(int i = 0; i < 3; i++){
                    if(i < mDataSet.size()){
                        nomArc[i] = mDataSet.get(i).getDocumento_name();
                        binArc[i] = mDataSet.get(i).getDocumento_content();
                        bitArc[i] = mDataSet.get(i).getDocumento_bits();
                    }else{
                        nomArc[i] = "none";
                        binArc[i] = "0";
                        bitArc[i] = "0";
                    }
                }
                // The sizes are parsed back from text and summed. For example, 3000000 + 2500000 =
                // 5500000, which is over 5120000, so every slot is reset below.
                bitsSum = Integer.parseInt(bitArc[0]) + Integer.parseInt(bitArc[1]) + Integer.parseInt(bitArc[2]);
                // all attachments are dropped when their total size is over the limit
                if(bitsSum > 5120000){
                    for(int i = 0; i < 3; i++){
                        nomArc[i] = "none";
                        binArc[i] = "0";
                        bitArc[i] = "0";
                    }
                }
                // These may still be null if no spinner selection has fired, and HashMap accepts
                // null values.
                String idservicio   = idServicio;
                String nameservicio = nombreServicio;
                Map<String, String> mParams = new HashMap<String, String>();
                // The employee id comes from the Login singleton for the current activity.
                mParams.put("emplid", Login.getInstance(getActivity()).getLogin().getNumero_emplid());
                mParams.put("idservicio",idservicio);
                mParams.put("nameservicio",nameservicio);
                mParams.put("nota",nota);
                mParams.put("nombrearchivo",nomArc[0]);
                mParams.put("binarioarchivo",binArc[0]);
                mParams.put("bitsarchivo",bitArc[0]);
                mParams.put("nombrearchivo2",nomArc[1]);
                mParams.put("binarioarchivo2",binArc[1]);
                mParams.put("bitsarchivo2",bitArc[1]);
                mParams.put("nombrearchivo3",nomArc[2]);
                mParams.put("binarioarchivo3",binArc[2]);
                mParams.put("bitsarchivo3",bitArc[2]);
                return mParams;
            }
        };
        // The timeout is 120000 ms with zero retries, so a POST that times out is not sent a
        // second time. A backoff multiplier of 1 only matters when retries happen. The policy is
        // set before the request is queued, where a dispatcher may take it.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy( 120000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MySingleton.getmInstance(getActivity()).addToRequestQue(stringRequest);
    }

    /**
     * Shows a single-button alert whose confirm always cancels the loader and closes the dialog.
     * With redirect true it also pops the fragment, as for the catalog parse failure. With false,
     * as for an attachment read failure, the user stays on the screen.
     */
    private void makeErrorAlert(String title,String message,boolean redirect){
        if(redirect){
            new SimpleDialog.Builder(getActivity())
                    .setTitle(title)
                    .setContent(message, 3)
                    .setBtnConfirmTextColor("#FF9C00")
                    .setBtnConfirmText("Aceptar")
                    .onConfirm(new SimpleDialog.BtnCallback() {
                        @Override
                        public void onClick(SimpleDialog dialog, SimpleDialog.BtnAction which) {
                            if(loader!=null) loader.cancel();
                            getFragmentManager().popBackStack();
                            dialog.cancel();
                        }
                    }).show();
        }else{
            new SimpleDialog.Builder(getActivity())
                    .setTitle(title)
                    .setContent(message, 3)
                    .setBtnConfirmTextColor("#FF9C00")
                    .setBtnConfirmText("Aceptar")
                    .onConfirm(new SimpleDialog.BtnCallback() {
                        @Override
                        public void onClick(SimpleDialog dialog, SimpleDialog.BtnAction which) {
                            if(loader!=null) loader.cancel();
                            dialog.cancel();
                        }
                    }).show();
        }
    }

}
