/*
 * Builds a help-desk screen where the user picks an IT service from a catalogue fetched over HTTP,
 * describes a problem, attaches up to three files and posts everything as one form request.
 * onCreateView checks the connection, shows a loader, fires the catalogue request and binds the
 * views, and initTI then wires the listeners. The catalogue reply is kept in result, and its names
 * go into cases for the spinner, so a spinner position maps back to its JSON entry. Picked files
 * come back through onActivityResult, are read into memory and Base64-encoded, and go into the
 * static mDataSet that backs the adapter. uploadImage reads the text, the selected service and
 * mDataSet when the request body is built.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Mesa;

import android.app.Activity;
import android.content.Context;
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

public class ServiciosTiController extends Fragment {

    private TextView txtCaracters;
    private EditText txtaProblema;
    private Spinner spServicio;
    private ImageView backButton, info;
    private RecyclerView rv_documentos;
    /**
     * These are static because the static updateState reaches btnAdjuntar, so they hold the views
     * of the last screen that was created.
     */
    private static Button btnAdjuntar, btnCrear;
    private RecyclerView.LayoutManager layoutManager;

    /**
     * Spinner labels. Each one sits at the same index as its entry in result.
     */
    private ArrayList<String> cases;
    /**
     * Catalogue entries from the server. The array is empty until the catalogue reply is parsed,
     * so getObjByName returns "" before then.
     */
    private JSONArray result;
    /**
     * Set from the spinner selection and sent as nameservicio. It stays null if nothing was ever
     * selected.
     */
    private String nombreServicio;
    /**
     * Set from the spinner selection and sent as idservicio.
     */
    private String idServicio;

    /*MANEJO DE DOCUMENTOS */
    private static ArrayList<DocumentoModel> mDataSet;
    /**
     * The adapter is built on mDataSet itself, so adding to the list and calling
     * notifyDataSetChanged refreshes the grid.
     */
    private static DocumentosAdapter mAdapter;
    /**
     * Matched in onActivityResult to tell the file-picker result apart from other results.
     */
    private static final int READ_REQUEST_CODE = 42;
    String UPLOAD_URL ="https://portal.example/alumnos/webservicenew/remedy/upload.php";
    /**
     * Read from resources in onCreateView and used only for the remaining-characters label.
     */
    private int maxCaracters = 0;

    /**
     * Shared by the catalogue load and the upload. Each response path cancels it.
     */
    private SimpleArcDialog loader = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_servicios_ti_controller, container, false);

        // Without a connection the toast is shown and the screen is left.
        if(!CheckConnection.getConection(getActivity())){
            Toast.makeText(getActivity(), "Se requiere conexión a internet para continuar", Toast.LENGTH_LONG).show();
            getFragmentManager().popBackStack();
            return v;
        }

        // Read after the connection check, so the early-return path never needs it.
        maxCaracters = getContext().getResources().getInteger(R.integer.max_characters);

        // The loader stays up until the catalogue request answers. The success, the parse-failure
        // and the error paths cancel it.
        loader = App.getLoader(getActivity());
        loader.show();

        cases = new ArrayList<>();
        result = new JSONArray();
        // Runs before the views are looked up. Volley delivers the reply later on the main thread,
        // after this method has bound spServicio.
        getData();

        txtaProblema = v.findViewById(R.id.txtaProblema);
        spServicio = v.findViewById(R.id.spServicio);
        btnAdjuntar = v.findViewById(R.id.btnAdjuntar);
        btnCrear = v.findViewById(R.id.btnCrear);
        backButton = v.findViewById(R.id.backButton);
        info = v.findViewById(R.id.info);
        rv_documentos = v.findViewById(R.id.rv_documentos);
        txtCaracters = v.findViewById(R.id.txtCaracteres);

        // The listeners are attached only after every findViewById, because they use these fields.
        initTI();

        return v;
    }

    private void initTI() {
        mDataSet = new ArrayList<>();
        // Three columns, one cell per attachment, which matches the limit of three that
        // updateState enforces.
        rv_documentos.setHasFixedSize(true);
        layoutManager = new GridLayoutManager(getActivity(), 3);
        rv_documentos.setLayoutManager(layoutManager);
        mAdapter = new DocumentosAdapter(mDataSet,"TI");
        rv_documentos.setAdapter(mAdapter);

        txtaProblema.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The label shows the configured maximum minus the current length. If the maximum
                // were 500 and 120 characters were typed, it would read 380. Nothing here trims
                // the text, so past the limit the number goes negative.
                int numberChars = s.toString().length();
                txtCaracters.setText("Caracteres restantes: "+ (maxCaracters - numberChars));
            }
        });


        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden through the root view before the fragment is popped from
                // the back stack.
                View view = getView().getRootView();
                MainActivity.hideKeyboard(getActivity(), view);
                getFragmentManager().popBackStack();
            }
        });

        info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SimpleDialog.Builder(getActivity()).setTitle("Consejos de solicitud")
                        .setContent(getString(R.string.tooltip),3)
                        .setBtnConfirmTextColor("#FF9C00")
                        .setBtnConfirmText("Aceptar")
                        .onConfirm(new SimpleDialog.BtnCallback() {
                            @Override
                            public void onClick(SimpleDialog simpleDialog, SimpleDialog.BtnAction btnAction) {
                                simpleDialog.cancel();
                            }
                        }).show();
            }
        });

        btnAdjuntar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen file comes back asynchronously through onActivityResult.
                performFileSearch();
            }
        });

        btnCrear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends with whatever text, service and attachments exist when getParams runs.
                uploadImage();
            }
        });

        spServicio.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i indexes result directly, because getCases adds exactly one label per
                // entry. Spinner also calls this for the initial item once an adapter with items
                // is set, so both fields are filled without a tap.
                nombreServicio = getObjByName(i,"Nombre_del_servicio");
                idServicio = getObjByName(i,"ID_del_servicio");
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Requests the service catalogue. A reply that can't be parsed opens a closable alert, and a
     * network error opens a dialog. Both leave the screen when they are confirmed.
     */
    private void getData() {
        StringRequest request = new StringRequest("https://portal.example/alumnos/webservicenew/remedy/catalogo.php?filtro=Servicios%20TI",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Once the screen is gone there is no activity for the spinner or a dialog.
                        if(!isAdded())
                            return;
                        try {
                            JSONObject objPrincipal = new JSONObject(response);
                            // Throws JSONException if the key is missing or not an array, so that
                            // reply takes the closable-alert path.
                            result = objPrincipal.getJSONArray("result");
                            getCases(result);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            makeErrorAlert("Alerta", "Por el momento estamos dando mantenimiento a esta sección, puedes usar nuestro apoyo adicional de servicio en contáctanos.", true);
                        }
                        // Runs after both the parse and the alert, so the loader closes whether or
                        // not the parse succeeded.
                        if(loader != null)
                            loader.cancel();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if(!isAdded())
                            return;
                        if(loader != null)
                            loader.cancel();
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new SimpleDialog.Builder(getActivity()).setTitle("Error")
                                        .setContent(" Por el momento estamos dando mantenimiento a nuestros sistemas, lamentamos el inconveniente, intenta más tarde.", 3)
                                        .setBtnConfirmTextColor("#FF9C00")
                                        .setBtnConfirmText("Aceptar")
                                        .onConfirm(new SimpleDialog.BtnCallback() {
                                            @Override
                                            public void onClick(SimpleDialog simpleDialog, SimpleDialog.BtnAction btnAction) {
                                                if(simpleDialog != null)
                                                    simpleDialog.cancel();
                                                // Confirming the error leaves the screen, since
                                                // there is no catalogue to choose from.
                                                getFragmentManager().popBackStack();
                                                simpleDialog.cancel();
                                            }
                                        }).show();
                            }
                        });
                    }
                }
        );
        // Goes onto the app-wide Volley queue that the upload also uses.
        MySingleton.getmInstance(getActivity()).addToRequestQue(request);
    }

    /**
     * Fills the spinner with service names. An entry that fails to parse is listed empty, so each
     * spinner position stays the index of its entry in result.
     */
    private void getCases(JSONArray result) {
        // If result held three entries and the second had no name, cases would become ["A", "",
        // "C"], and position 2 would still map to result[2].
        for (int i = 0; i < result.length(); i++) {
            try {
                JSONObject jsonObject = result.getJSONObject(i);
                cases.add(jsonObject.getString("Nombre_del_servicio"));
            } catch (JSONException e) {
                e.printStackTrace();
                cases.add("");
            }
        }
        // Setting the adapter is what makes the spinner report its first selection.
        spServicio.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, cases));

    }

    /**
     * Returns "" when pos is outside result or the key is absent, because the JSONException is
     * caught and dataRow keeps its initial value.
     */
    private String getObjByName(int pos,String key){
        String dataRow = "";

        try {
            JSONObject jsonObject = result.getJSONObject(pos);
            dataRow = jsonObject.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return dataRow;
    }

    /**********ADJUNTAR DOCUMENTOS *******/

    public void performFileSearch() {
        // Uses the system document picker, limited to openable content of any MIME type.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(intent, READ_REQUEST_CODE);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // A cancelled pick or any other request code is ignored.
        if (requestCode == READ_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            DocumentoModel documentoModel = new DocumentoModel();
            Uri uri = new Uri.Builder().build();
            File file = new File(resultData.getData().getPath());
            if (file.getAbsolutePath() != null) {
                // Uri of the selected file
                uri = resultData.getData();

                String path;

                // Get the content resolver
                Context context = getActivity();

                // Get the cursor
                Cursor fileCursor = context.getContentResolver()
                        .query(uri, null, null, null, null);

                // Without a cursor the Uri path is used as the name, otherwise the display name
                if (null == fileCursor) {
                    // Without a cursor the Uri path becomes the stored name.
                    path = uri.getPath();
                } else {
                    // Move to first row
                    fileCursor.moveToFirst();
                    //Get the column
                    int columindex = fileCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    //Gets the file name
                    path = fileCursor.getString(columindex);
                    // The cursor is closed once the name has been read. Only the first row is
                    // used.
                    fileCursor.close();
                }

                documentoModel.setDocumento_name(path);

                    /*
                     * Get INPUTSTREAM, closed when done
                     * */
                    try (InputStream inputStream = getActivity().getContentResolver().openInputStream(uri)) {
                        byte[] bytesInputStream = getBytes(inputStream);
                        // BitmapFactory returns null for data that isn't a decodable image, so a
                        // non-image attachment gets a null preview but is still added.
                        Bitmap bitmap = BitmapFactory.decodeByteArray(bytesInputStream,0,bytesInputStream.length);
                        documentoModel.setImagePrev(bitmap);

                        /*
                         * Codifica el contenido en Base64 y obtiene su tamaño
                         * */
                        String encodeImage = Base64.encodeToString(bytesInputStream,Base64.DEFAULT);
                        String sizeImage = String.valueOf(bytesInputStream.length);

                        documentoModel.setDocumento_content(encodeImage);
                        documentoModel.setDocumento_bits(sizeImage);

                        /*
                         * Actualiza la vista
                         * */
                         mDataSet.add(documentoModel);
                         mAdapter.notifyDataSetChanged();
                         updateState();

                    } catch (Exception e){
                        // On any exception the file is not added and the alert is non-closable, so
                        // the screen stays open for another try.
                        e.printStackTrace();
                        makeErrorAlert("Error en carga de documento", e.getMessage(), false);
                    }
            }
        }
    }

    /**
     * Attaching stays enabled with zero, one or two files. At three it is disabled and restyled,
     * which matches the three slots getParams sends.
     */
    public static void updateState() {
        if(mDataSet.size() <= 2 ){
            btnAdjuntar.setEnabled(true);
            btnAdjuntar.setBackgroundResource(R.drawable.darkblue_button_rounded);
        }
        else{
            btnAdjuntar.setEnabled(false);
            btnAdjuntar.setBackgroundResource(R.drawable.lightblue_button_rounded);
        }
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1, holding the whole file in
     * memory. The stream is left open for the caller to close.
     */
    public byte[] getBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int bufferSize            = 1024;
        byte[] buffer             = new byte[bufferSize];
        int len                   = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }
        return byteBuffer.toByteArray();
    }

    public void uploadImage(){

        // Shown here and cancelled in both response listeners.
        loader.show();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, UPLOAD_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                // Cancelled before the isAdded check, so the loader closes even when the screen is
                // already gone.
                if(loader != null)
                    loader.cancel();
                if(!isAdded())
                    return;

                // The server reply is expected as "code|message". The code is compared with all
                // whitespace removed, and only "1" counts as success. A reply without "|" is shown
                // whole.
                String []responseCut = s.split("\\|");

                // A reply of " 1 \n|Ticket creado" splits to a code that strips to "1", so the
                // success dialog shows "Ticket creado". A reply of "0" has no "|", so the whole
                // "0" is shown in the failure dialog.
                if(responseCut[0].replaceAll("\\s+","").equals("1")){
                    new SimpleDialog.Builder(getActivity()).setTitle("Mesa de ayuda")
                            .setContent(responseCut.length > 1 ? responseCut[1] : s,3)
                            .setBtnConfirmText("Sí, Vamos")
                            .setBtnConfirmTextColor("#F49B07")
                            .onConfirm(new SimpleDialog.BtnCallback() {
                                @ Override
                                public void onClick(SimpleDialog simpleDialog, SimpleDialog.BtnAction btnAction) {
                                    FragmentManager fragmentManager = getFragmentManager();
                                    ConsultaController consultaController = new ConsultaController();
                                    // Confirming replaces this screen with ConsultaController
                                    // through FragmentChanger under the tag "CONSULTAM".
                                    FragmentChanger.changeFragment("CONSULTAM", consultaController, fragmentManager);
                                }
                            })
                            .setBtnCancelTextColor("#F49B07")
                            .setBtnCancelText("No, regresar")
                            .onCancel(new SimpleDialog.BtnCallback() {
                                @ Override
                                public void onClick(SimpleDialog simpleDialog, SimpleDialog.BtnAction btnAction) {
                                    simpleDialog.cancel();
                                    // Declining closes the dialog and leaves the screen.
                                    getFragmentManager().popBackStack();
                                }
                            })
                            .show();
                }else{
                    if(loader != null)
                        loader.cancel();

                    new SimpleDialog.Builder(getActivity()).setTitle("Mesa de ayuda")
                            .setContent(responseCut.length > 1 ? responseCut[1] : s,3)
                            .setBtnConfirmText("Entendido")
                            .setBtnConfirmTextColor("#F49B07")
                            .onConfirm(new SimpleDialog.BtnCallback() {

                                @ Override
                                public void onClick(SimpleDialog simpleDialog, SimpleDialog.BtnAction btnAction) {
                                    simpleDialog.dismiss();
                                }
                            })
                            .show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

                if(loader != null)
                    loader.cancel();
                // Volley errors include timeouts, and the server may already have stored the post
                // by then, so the dialog asks the user to check rather than retry.
                if(!isAdded())
                    return;
                new SimpleDialog.Builder(getActivity()).setTitle("Mesa de ayuda")
                        .setContent("Hubo intermitencia en la comunicación.\nVerifica tú requerimiento si fue creado éxitosamente.",3)
                        .setBtnConfirmText("Vamos a revisar")
                        .setBtnConfirmTextColor("#F49B07")
                        .onConfirm(new SimpleDialog.BtnCallback() {
                            @ Override
                            public void onClick(SimpleDialog simpleDialog, SimpleDialog.BtnAction btnAction) {
                                simpleDialog.dismiss();
                                getFragmentManager().popBackStack();
                            }
                        })
                        .show();
            }
        })
        {
            @Override
            protected Map<String, String> getParams() {

                // The note is trimmed, so leading and trailing whitespace never reach the server.
                String nota = txtaProblema.getText().toString().trim();

                String nombre[] = new String[3];
                String binario[] = new String[3];
                String bits[] = new String[3];

                // The form always has three slots. With one attachment, slot 1 holds its data and
                // slots 2 and 3 get "none", "0" and "0".
                for (int i = 0; i < 3; i++) {
                    if(i < mDataSet.size()){
                        nombre[i] = mDataSet.get(i).getDocumento_name();
                        binario[i] = mDataSet.get(i).getDocumento_content();
                        bits[i] = mDataSet.get(i).getDocumento_bits();
                    }else{
                        nombre[i] = "none";
                        binario[i] = "0";
                        bits[i] = "0";
                    }
                }

                // The bits strings come from String.valueOf on byte counts or are "0", so parseInt
                // reads them directly.
                int sizeFiles = Integer.parseInt(bits[0])+Integer.parseInt(bits[1])+Integer.parseInt(bits[2]);

                // The limit is on the total raw byte count. Files of 3,000,000 and 2,500,000 bytes
                // sum to 5,500,000, which is over it, so every slot is reset to the placeholders.
                // The request is still sent with the note and the service.
                if(sizeFiles > 5120000){
                    for (int i = 0; i < 3; i++) {
                        nombre[i] = "none";
                        binario[i] = "0";
                        bits[i] = "0";
                    }
                }

                //Creating parameters
                Map<String,String> params = new HashMap<>();

                //Adding parameters
                params.put("emplid",Login.getInstance(getActivity()).getLogin().getNumero_emplid());
                // The service id and name come from the last spinner selection.
                params.put("idservicio",idServicio);
                params.put("nameservicio",nombreServicio);
                params.put("nota",nota);
                params.put("nombrearchivo",nombre[0]);
                params.put("binarioarchivo",binario[0]);
                params.put("bitsarchivo",bits[0]);
                params.put("nombrearchivo2",nombre[1]);
                params.put("binarioarchivo2",binario[1]);
                params.put("bitsarchivo2",bits[1]);
                params.put("nombrearchivo3",nombre[2]);
                params.put("binarioarchivo3",binario[2]);
                params.put("bitsarchivo3",bits[2]);

                //returning parameters
                return params;
            }
        };

        // Allows 120 seconds per attempt with zero retries, so a slow upload is never posted a
        // second time. The policy is set before the request is queued, where a dispatcher may
        // take it.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(120000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        //Adding request to the app's queue
        MySingleton.getmInstance(getActivity()).addToRequestQue(stringRequest);
    }

    /**
     * A closable alert leaves the screen when confirmed, and any other alert only closes itself.
     * Both close the loader first, since either can be shown while it is up.
     */
    private void makeErrorAlert(String title, String message, boolean isClosable){
        Integer iconError = 3;

        if(isClosable){
            new SimpleDialog.Builder(getActivity()).setTitle(title)
                    .setContent(message,iconError)
                    .setBtnConfirmTextColor("#FF9C00")
                    .setBtnConfirmText("Aceptar")
                    .onConfirm(new SimpleDialog.BtnCallback() {
                        @Override
                        public void onClick(SimpleDialog simpleDialog, SimpleDialog.BtnAction btnAction) {
                            if(loader != null)
                                loader.cancel();
                            getFragmentManager().popBackStack();
                            simpleDialog.cancel();
                        }
                    }).show();
        }else{
            new SimpleDialog.Builder(getActivity()).setTitle(title)
                    .setContent(message,iconError)
                    .setBtnConfirmTextColor("#FF9C00")
                    .setBtnConfirmText("Aceptar")
                    .onConfirm(new SimpleDialog.BtnCallback() {
                        @Override
                        public void onClick(SimpleDialog simpleDialog, SimpleDialog.BtnAction btnAction) {
                            if(loader != null)
                                loader.cancel();
                            simpleDialog.cancel();
                        }
                    }).show();
        }
    }

}
