/*
 * Screen where a signed-in student files a school-services request. It loads a catalog of services
 * over HTTP into a spinner. Depending on the chosen service, the user writes a description or
 * fills contact fields, and can attach up to three documents picked through the system document
 * picker. The request is then posted as form parameters. The catalog array is kept in result, and
 * spinner positions index into it through getObjByName, so the spinner's list built from cases
 * must keep the same order. Attachments live in a static list that the static adapter, the buttons
 * and updateState share, and onCreateView must set them up before any picker result or spinner
 * selection arrives.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Mesa;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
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
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each network call shows the loader first, and that call's listeners cancel it again.
 */
public class ServiciosEscolaresController extends Fragment {

    private Spinner spServicio;
    /**
     * Static so that the static updateState can reach it; each new view replaces the value.
     */
    private static Button btnAdjuntar;
    private static Button btnCrear;
    private ImageView backButton;
    private ImageView info;
    /**
     * Filled only from the spinner selection and sent as the service id parameter.
     */
    private String idServicio;
    /**
     * Set by the one-argument constructor to preselect a catalog entry, then overwritten by every
     * spinner selection; afterTextChanged and getParams compare it with the profile-update service
     * name.
     */
    private String nombreServicio;
    /**
     * Starts empty and is replaced by the catalog's result array once the GET response is parsed.
     */
    private JSONArray result;
    /**
     * Display names in the same order as result, so a spinner position is also an index into
     * result.
     */
    private ArrayList<String> cases;
    /**
     * Static list of picked attachments; the adapter is built on this same object, so adding to it
     * and calling notifyDataSetChanged updates the grid.
     */
    private static ArrayList<DocumentoModel> mDataSet;
    private RecyclerView rv_documentos;
    private static DocumentosAdapter mAdapter;
    /**
     * Tags the picker launch so onActivityResult only acts on results with this code.
     */
    private static final int READ_REQUEST_CODE = 42;
    private RecyclerView.LayoutManager layoutManager;
    private EditText txtaProblema;
    private EditText txtMail;
    private EditText txtCasa;
    private EditText txtCelular;
    private EditText txtDireccion;
    private View lblProblema;
    private View holderProblema;
    private View extraFields;

    String UPLOAD_URL ="https://apps.example/portalalumnos/webservicenew/remedy/upload.php";

    private TextView txtCaracters;
    private SimpleArcDialog loader = null;

    /**
     * Read from an integer resource in onCreateView and used only to compute the
     * remaining-characters label.
     */
    private int maxCaracters = 0;

    /**
     * The no-argument form leaves nombreServicio null, so getCases then preselects nothing.
     */
    public ServiciosEscolaresController() {}
    /**
     * Stores the service name that getCases later looks up to preselect its spinner entry.
     */
    public ServiciosEscolaresController(String nobmreServicio) {
        this.nombreServicio = nobmreServicio;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getData is queued before the views below are looked up; Volley delivers its response on
        // the main thread later, after this method has returned and spServicio is bound.
        View view = inflater.inflate(R.layout.fragment_servicios_escolares_controller, container, false);

        // Without a connection the toast is shown and the screen is left.
        if(!CheckConnection.getConection(getActivity())){
            Toast.makeText(getActivity(), "Se requiere conexión a internet para continuar", Toast.LENGTH_LONG).show();
            getFragmentManager().popBackStack();
            return view;
        }

        // Loaded only after the connection check passes, together with the loader.
        maxCaracters = getContext().getResources().getInteger(R.integer.max_characters);
        loader = App.getLoader(getActivity());
        // The loader stays up until a catalog listener cancels it, whether or not the request
        // succeeded or the JSON parsed.
        loader.show();

        // Fresh lists for each view, so a recreated view does not append to old catalog names.
        cases = new ArrayList();
        result = new JSONArray();

        getData();

        txtaProblema = (EditText) view.findViewById(R.id.txtaProblema);
        spServicio = (Spinner)view.findViewById(R.id.spServicio);
        btnAdjuntar = (Button)view.findViewById(R.id.btnAdjuntar);
        btnCrear = (Button) view.findViewById(R.id.btnCrear);
        backButton  = (ImageView)view.findViewById(R.id.backButton);
        info  = (ImageView)view.findViewById(R.id.info);
        rv_documentos = (RecyclerView)view.findViewById(R.id.rv_documentos);
        lblProblema = view.findViewById(R.id.lblProblema);
        holderProblema = view.findViewById(R.id.holderProblema);
        extraFields = view.findViewById(R.id.extraFields);
        txtMail = (EditText) view.findViewById(R.id.txtEmail);
        txtCasa = (EditText) view.findViewById(R.id.txtCasa);
        txtCelular = (EditText) view.findViewById(R.id.txtCelular);
        txtDireccion = (EditText) view.findViewById(R.id.txtDir);

        txtCaracters = (TextView) view.findViewById(R.id.txtCaracteres);

        // Must run after every findViewById above, because it wires listeners to these views.
        initServiciosEscolares();

        return view;
    }

    /**
     * Creates the attachment list and its three-column grid, then wires the text counter, back,
     * info, attach, create and spinner listeners.
     */
    private void initServiciosEscolares(){
        mDataSet = new ArrayList();

        rv_documentos.setHasFixedSize(true);
        // Three columns match the at most three attachments that updateState allows.
        layoutManager = new GridLayoutManager(getActivity(), 3);
        rv_documentos.setLayoutManager(layoutManager);
        mAdapter = new DocumentosAdapter(mDataSet, "ESCOLARES");
        rv_documentos.setAdapter(mAdapter);

        txtaProblema.addTextChangedListener(new TextWatcher() {

            // For ordinary services the label shows max minus typed length; for example, if
            // max_characters were 500 and 120 characters were typed, it shows "Caracteres
            // restantes: 380". For the profile-update service the counter is hidden and typing
            // only enables the create button.
            public void afterTextChanged(Editable s) {
                if(!nombreServicio.equals("Actualización y/o Corrección de Datos de Perfil del Estudiante")){
                    int numCaracteres = s.toString().length();
                    txtCaracters.setText("Caracteres restantes: " + (maxCaracters - numCaracteres));
                }else{
                    btnCrear.setEnabled(true);
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
        } );

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The keyboard is hidden from the root view before leaving, so it does not stay
                // open over the previous screen.
                View v = getView().getRootView();
                MainActivity.hideKeyboard(getActivity(), v);
                getFragmentManager().popBackStack();
            }
        });

        info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Shows the tooltip string resource in a dialog whose only button closes it.
                new SimpleDialog.Builder( getActivity() )
                        .setTitle( "Consejos de solicitud" )
                        .setContent( getString(R.string.tooltip), 3)
                        .setBtnConfirmTextColor("#FF9C00")
                        .setBtnConfirmText( "Aceptar" )
                        .onConfirm( new SimpleDialog.BtnCallback() {
                            @Override
                            public void onClick(SimpleDialog dialog, SimpleDialog.BtnAction which) {
                                dialog.cancel();
                            }
                        } )
                        .show();
            }
        });

        btnAdjuntar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performFileSearch(); // Abre el selector de documentos
            }
        });

        // Sends whatever is on screen at tap time; no field is checked here before uploadImage.
        btnCrear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                uploadImage();
            }
        });

        spServicio.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                nombreServicio = getObjByName(i, "Nombre_del_servicio");
                idServicio = getObjByName(i, "ID_del_servicio");

                // The profile-update service hides the description and attachments and shows
                // extraFields with mail, address and phones instead.
                if(nombreServicio.equals("Actualización y/o Corrección de Datos de Perfil del Estudiante")){
                    lblProblema.setVisibility(View.GONE);
                    holderProblema.setVisibility(View.GONE);
                    txtCaracters.setVisibility(View.GONE);
                    txtaProblema.setText("");
                    txtMail.setText("");
                    txtDireccion.setText("");
                    txtCasa.setText("");
                    txtCelular.setText("");
                    btnAdjuntar.setVisibility(View.GONE);
                    rv_documentos.setVisibility(View.GONE);
                    mDataSet.clear();
                    mAdapter.notifyDataSetChanged();
                    // After clearing the list, this re-enables and restyles the attach button,
                    // since the list size is now zero.
                    updateState();
                    extraFields.setVisibility(View.VISIBLE);
                }else{
                    lblProblema.setVisibility(View.VISIBLE);
                    holderProblema.setVisibility(View.VISIBLE);
                    txtCaracters.setVisibility(View.VISIBLE);
                    txtaProblema.setText("");
                    txtMail.setText("");
                    txtDireccion.setText("");
                    txtCasa.setText("");
                    txtCelular.setText("");
                    btnAdjuntar.setVisibility(View.VISIBLE);
                    rv_documentos.setVisibility(View.VISIBLE);
                    mDataSet.clear();
                    mAdapter.notifyDataSetChanged();
                    updateState();
                    extraFields.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /** Estado de WS catalogo **/
    private void getData() {

        // GET of the catalog filtered to school services. The body is expected to be a JSON object
        // whose result array holds objects with Nombre_del_servicio and ID_del_servicio.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, "https://apps.example/portalalumnos/webservicenew/remedy/catalogo.php?filtro=Servicios%20Escolares",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Once the screen is gone there is no activity for the spinner or a dialog.
                        if(!isAdded())
                            return;
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            result = jsonObject.getJSONArray("result");
                            // Fills the spinner from the parsed array. A missing result key goes
                            // to the catch branch instead.
                            getCases(result);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            // The true flag makes confirming this dialog leave the screen, because
                            // without a catalog the form cannot be used.
                            makeErrorAlert("Alerta", "Por el momento estamos dando mantenimiento a esta sección, puedes usar nuestro apoyo adicional de servicio en contáctanos.", true);
                        }

                        if(loader != null)
                            loader.cancel();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if(!isAdded())
                            return;
                        // The loader is closed before the dialog so the two do not overlap.
                        if(loader != null)
                            loader.cancel();
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new SimpleDialog.Builder( getActivity())
                                        .setTitle( "Error" )
                                        .setContent( " Por el momento estamos dando mantenimiento a nuestros sistemas, lamentamos el inconveniente, intenta más tarde.", 3)
                                        .setBtnConfirmTextColor("#FF9C00")
                                        .setBtnConfirmText( "Aceptar" )
                                        .onConfirm( new SimpleDialog.BtnCallback() {
                                            @Override
                                            public void onClick(SimpleDialog dialog, SimpleDialog.BtnAction which) {
                                                if (dialog != null)
                                                    dialog.cancel();
                                                // Confirming the error leaves the screen, since
                                                // there is no catalog to pick from.
                                                getFragmentManager().popBackStack();
                                                dialog.cancel();
                                            }
                                        } )
                                        .show();
                            }
                        });
                    }
                }
        );

        // Queued on the request queue held by the shared singleton.
        MySingleton.getmInstance(getActivity()).addToRequestQue(stringRequest);
    }

    /** Data WS catalogo.php **/
    private void getCases(JSONArray result) {

        // One spinner entry per array element, in array order.
        for(int i = 0; i<result.length(); i++) {
            try {
                JSONObject jsObj = result.getJSONObject(i);
                // An element without a name is listed empty, so cases keeps result's positions.
                cases.add(jsObj.getString("Nombre_del_servicio"));
            } catch (JSONException e) {
                e.printStackTrace();
                cases.add("");
            }
        }
        // Once the adapter is set and a position is selected, the selection listener fills
        // idServicio and nombreServicio from that position of result.
        spServicio.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, cases));

        // Preselects the constructor's service; a name not in the catalog resolves to position 0.
        if (nombreServicio != null) spServicio.setSelection(getIndex(spServicio, nombreServicio));
    }

    /**
     * Linear scan comparing each item's text with myString. It returns the first matching
     * position, or 0 when there is none; for example, a match at position 3 returns 3, and no
     * match returns 0, the same as the first entry.
     */
    public int getIndex(Spinner spinner, String myString)
    {
        int index = 0;
        for (int i=0;i<spinner.getCount();i++){

            if (spinner.getItemAtPosition(i).toString().equals(myString)){
                index = i;
                break;
            }
        }
        return index;
    }

    /** Obtiene el valor de un campo del servicio en la posición indicada del catálogo **/
    private String getObjByName(int i, String search) {
        // Returns "" when the index is outside result or the key is absent, because the
        // JSONException is caught and valor keeps its initial value.
        String valor = "";
        try {
            JSONObject buscar = result.getJSONObject(i);
            valor = buscar.getString(search);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return valor;
    }

    /**
     * Se requiere esto para abrir un nuevo activity con el fin de seleccionar
     * archivos para adjuntar
     */
    public void performFileSearch() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

        intent.addCategory(Intent.CATEGORY_OPENABLE);

        intent.setType("*/*");

        startActivityForResult(intent, READ_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {

        // Ignores other request codes and cancelled picks.
        if (requestCode == READ_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            DocumentoModel documentoModel = new DocumentoModel();
            Uri uri = new Uri.Builder().build();
            File yourFile = new File(resultData.getData().getPath()); // create a file object from the received intent
            String absolutePath = yourFile.getAbsolutePath();

            if(absolutePath != null) {
                uri = resultData.getData(); // URI del documento seleccionado

                // Obtener el nombre del archivo
                String nameDocument = "";
                // The file name comes from the display-name column of the first row of the
                // resolver query; when the query gives no cursor, the URI path is used as the
                // name.
                Cursor cursor = getActivity().getContentResolver().query(uri, null, null, null, null);
                if (cursor == null) {
                    nameDocument = uri.getPath();
                } else {
                    cursor.moveToFirst();
                    int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME);
                    nameDocument = cursor.getString(idx);
                    cursor.close();
                }

                documentoModel.setDocumento_name(nameDocument);

                // Obtener los bytes del documento
                // The whole file is read into memory, and the stream closed. It is kept both as raw
                // bytes (for the length) and as Base64 text for the request.
                try (InputStream iStream =   getActivity().getContentResolver().openInputStream(uri)) {
                    byte[] inputData = getBytes(iStream);

                    // BitmapFactory returns null for bytes it cannot decode, such as a PDF, so
                    // non-image documents get a null preview.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(inputData, 0, inputData.length);
                    documentoModel.setImagePrev(bitmap);

                    // Binario
                    String content64 = Base64.encodeToString(inputData, Base64.DEFAULT);
                    // Bits
                    String contentBits = String.valueOf(inputData.length);

                    documentoModel.setDocumento_content(content64);
                    documentoModel.setDocumento_bits(contentBits);

                    // The entry is added only after reading and encoding succeed, so a failed read
                    // leaves the list unchanged.
                    mDataSet.add(documentoModel); //Aquí se agrega el documento cargado a la lista para mostrarse en la vista
                    mAdapter.notifyDataSetChanged();
                    updateState();

                } catch (Exception e) {
                    e.printStackTrace();
                    // The false flag keeps the screen open, so the user can pick another file.
                    makeErrorAlert("Error en carga de documento", e.getMessage(), false);
                }
            }
        }
    }

    /**
     * Enables the attach button while the list holds 0 to 2 entries and disables it at 3 or more.
     * For example, with two documents it is enabled, and the third pick raises the size to 3 and
     * disables it, so the picker adds at most three.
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

    // obtenemos los bytes del documento
    public byte[] getBytes(InputStream inputStream) throws IOException {
        // Copies the stream in 1024-byte chunks until read returns -1, then returns all bytes in
        // one array. It does not close the stream; the caller's try-with-resources does that.
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }
        return byteBuffer.toByteArray();
    }


    //Ws para envio de incidente por documento
    public void uploadImage() {
        // Shown here; each branch of both listeners cancels it.
        loader.show();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, UPLOAD_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The loader is cancelled before the isAdded check, so it is dismissed
                        // even when the screen is already gone.
                        if(loader != null)
                            loader.cancel();
                        if(!isAdded())
                            return;

                        // The upload response is read as "code|message". The code, with all
                        // whitespace stripped, must equal "1" for success. Both branches show
                        // responseArray[1], or the whole response when it has no "|".
                        String responseArray[] = response.split(Pattern.quote("|") );

                        // For example, "1|Solicitud creada" splits into "1" and "Solicitud creada"
                        // and counts as success, and " 1 |ok" also counts once whitespace is
                        // removed; "0|Error" or any other code goes to the failure dialog.
                        if (responseArray[0].replaceAll("\\s+","").equals("1")) {
                            new SimpleDialog.Builder( getActivity())
                                    .setTitle( "Mesa de ayuda" )
                                    .setContent( responseArray.length > 1 ? responseArray[1] : response, 3)
                                    .setBtnConfirmText( "Sí, Vamos" )
                                    .setBtnConfirmTextColor("#F49B07")
                                    .onConfirm( new SimpleDialog.BtnCallback() {
                                        @Override
                                        public void onClick(SimpleDialog dialog, SimpleDialog.BtnAction which) {
                                            // Confirming success opens the consultation screen
                                            // under the tag "CONSULTAM"; cancelling instead leaves
                                            // this screen.
                                            FragmentManager fragmentManager = getFragmentManager();
                                            FragmentChanger.changeFragment("CONSULTAM", new ConsultaController(), fragmentManager);
                                        }
                                    } )
                                    .setBtnCancelTextColor("#F49B07")
                                    .setBtnCancelText( "No, regresar")
                                    .onCancel(new SimpleDialog.BtnCallback() {
                                        @Override
                                        public void onClick(SimpleDialog simpleDialog, SimpleDialog.BtnAction btnAction) {
                                            simpleDialog.cancel();
                                            getFragmentManager().popBackStack();
                                        }
                                    })
                                    .show();

                        } else {
                            if(loader != null)
                                loader.cancel();
                            new SimpleDialog.Builder( getActivity())
                                    .setTitle( "Mesa de ayuda" )
                                    .setContent( responseArray.length > 1 ? responseArray[1] : response, 3)
                                    .setBtnConfirmText( "Entendido" )
                                    .setBtnConfirmTextColor("#F49B07")
                                    .onConfirm( new SimpleDialog.BtnCallback() {
                                        @Override
                                        public void onClick(SimpleDialog dialog, SimpleDialog.BtnAction which) {
                                            dialog.dismiss();
                                        }
                                    } )
                                    .show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if(loader != null)
                            loader.cancel();
                        if(!isAdded())
                            return;
                        // On a network error or timeout the screen is left after confirming,
                        // because the request may still have been created.
                        new SimpleDialog.Builder( getActivity())
                                .setTitle( "Mesa de ayuda" )
                                .setContent( "Hubo intermitencia en la comunicación.\nVerifica tú requerimiento si fue creado éxitosamente.", 3)
                                .setBtnConfirmText( "Vamos a revisar" )
                                .setBtnConfirmTextColor("#F49B07")
                                .onConfirm( new SimpleDialog.BtnCallback() {

                                    @Override
                                    public void onClick(SimpleDialog dialog, SimpleDialog.BtnAction which) {
                                        dialog.dismiss();
                                        getFragmentManager().popBackStack();
                                    }
                                } )
                                .show();
                    }
                }){
            @Override
            protected Map<String, String> getParams() {

                String notaServicio = txtaProblema.getText().toString().trim();

                // Inicializar variables
                String  documento_1 = "none";
                String  documento_bit_1 = "0";
                String  documento_base64_1 = "0";
                String  documento_2 = "none";
                String  documento_bit_2 = "0";
                String  documento_base64_2 = "0";
                String  documento_3 = "none";
                String  documento_bit_3 = "0";
                String  documento_base64_3 = "0";

                //Obtener nombre, binario y bits de cada documento para enviar solicitud de incidente
                for(int i =0; i<3; i++)
                {
                    if(i<mDataSet.size())
                    {
                        switch (i){
                            case 0:
                                documento_1 = mDataSet.get(i).getDocumento_name();
                                documento_base64_1 = mDataSet.get(i).getDocumento_content();
                                documento_bit_1 = mDataSet.get(i).getDocumento_bits();
                                break;
                            case 1:
                                documento_2 = mDataSet.get(i).getDocumento_name();
                                documento_base64_2 = mDataSet.get(i).getDocumento_content();
                                documento_bit_2 = mDataSet.get(i).getDocumento_bits();
                                break;
                            default :
                                documento_3 = mDataSet.get(i).getDocumento_name();
                                documento_base64_3 = mDataSet.get(i).getDocumento_content();
                                documento_bit_3 = mDataSet.get(i).getDocumento_bits();
                                break;
                        }
                    }

                }
                //Validación de tamaño total de los 3 documentos, pueden sumar un máximo de 5000 Kbytes
                //Si supera el tamaño descarta los 3 documentos
                if(Integer.parseInt(documento_bit_1)+Integer.parseInt(documento_bit_2)+Integer.parseInt(documento_bit_3) > 5120000)
                {
                    for(int i =0; i<3; i++) {
                        switch (i) {
                            case 0:
                                documento_1 = "none";
                                documento_base64_1 = "0";
                                documento_bit_1 = "0";
                                break;
                            case 1:
                                documento_2 = "none";
                                documento_base64_2 = "0";
                                documento_bit_2 = "0";
                                break;
                            default:
                                documento_3 ="none";
                                documento_base64_3 = "0";
                                documento_bit_3 = "0";
                                break;
                        }
                    }
                }

                // Read for every service; for ordinary services they are empty, because a
                // selection clears them and their holder is hidden.
                String mail = txtMail.getText().toString().trim();
                String address = txtDireccion.getText().toString().trim();
                String phone = txtCasa.getText().toString().trim();
                String cellphone = txtCelular.getText().toString().trim();

                //Parameters
                Map<String, String> params = new HashMap<>();
                // The student id comes from the stored login.
                params.put("emplid", Login.getInstance( getActivity() ).getLogin().getNumero_emplid());
                params.put("idservicio", idServicio);
                params.put("nameservicio", nombreServicio);
                // The profile-update service hides the description, so a fixed note is sent in its
                // place.
                if(nombreServicio.equals("Actualización y/o Corrección de Datos de Perfil del Estudiante"))
                    params.put("nota", "XYZ");
                else
                    params.put("nota", notaServicio);
                params.put("nombrearchivo", documento_1);
                params.put("binarioarchivo", documento_base64_1);
                params.put("bitsarchivo", documento_bit_1);
                params.put("nombrearchivo2", documento_2);
                params.put("binarioarchivo2", documento_base64_2);
                params.put("bitsarchivo2", documento_bit_2);
                params.put("nombrearchivo3", documento_3);
                params.put("binarioarchivo3", documento_base64_3);
                params.put("bitsarchivo3",documento_bit_3);
                params.put("mail", mail);
                params.put("address", address);
                params.put("phone", phone);
                params.put("cellphone", cellphone);
                return params;
            }
        };

        // The timeout is 120000 ms (two minutes) with zero retries, so a slow upload is never
        // resubmitted as a second request. This is why the error dialog asks the user to check
        // whether the request was created. The policy is set before the request is queued, where
        // a dispatcher may take it.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MySingleton.getmInstance(getActivity()).addToRequestQue(stringRequest);
    }

    /**
     * Shows a dialog with one Aceptar button that cancels the loader. With backpress true,
     * confirming also leaves the screen; with false, the user stays on the form.
     */
    private void makeErrorAlert(String title, String message, boolean backpress){
        if(backpress) {
            new SimpleDialog.Builder( getActivity())
                    .setTitle( title )
                    .setContent( message, 3)
                    .setBtnConfirmTextColor("#FF9C00")
                    .setBtnConfirmText( "Aceptar" )
                    .onConfirm( new SimpleDialog.BtnCallback() {
                        @Override
                        public void onClick(SimpleDialog dialog, SimpleDialog.BtnAction which) {
                            if(loader != null)
                                loader.cancel();
                            getFragmentManager().popBackStack();
                            dialog.cancel();
                        }
                    } )
                    .show();
        } else {
            new SimpleDialog.Builder( getActivity())
                    .setTitle( title )
                    .setContent( message, 3)
                    .setBtnConfirmTextColor("#FF9C00")
                    .setBtnConfirmText( "Aceptar" )
                    .onConfirm( new SimpleDialog.BtnCallback() {
                        @Override
                        public void onClick(SimpleDialog dialog, SimpleDialog.BtnAction which) {
                            if(loader != null)
                                loader.cancel();
                            dialog.cancel();
                        }
                    } )
                    .show();
        }
    }
}
