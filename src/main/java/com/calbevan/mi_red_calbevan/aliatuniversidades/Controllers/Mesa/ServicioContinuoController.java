package com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Mesa;

import android.app.Activity;
import android.content.ContentResolver;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calbevan.mi_red_calbevan.aliatuniversidades.Adapters.DocumentosAdapter;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.MainActivity;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.App;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.CheckConnection;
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

/**
 * This screen adds a note and up to three attached documents to an existing ticket. Each document
 * is sent Base64-encoded in a single POST to UPLOAD_URL.
 */
public class ServicioContinuoController extends Fragment {

    //Constante para recupera la selecicón del documento
    private static final int READ_REQUEST_CODE = 42;
    //    URL
    String UPLOAD_URL = "https://apps.university.example/portal/webservicenew/remedy/reupload.php";
    //=============================================//
    // Campos en layout
    private TextView lblTema;
    private EditText txtaProblema;
    /**
     * The buttons are static because updateState is static and changes their enabled state and
     * background.
     */
    private static Button btnAdjuntar;
    private static Button btnCrear;
    private ImageView backButton;
    private ImageView info;

    private TextView txtCaracters;

    //=============================================//
    // Datos del requerimiento de servicio que recibe parametros
    private String id_servicio;

    private String id_requerimiento_calbevan;
    private String descripcion_servicio;
    private String ticket;

    //=============================================//
    //Documentos adjuntos
    private RecyclerView rv_documentos;
    /**
     * The adapter and the list are static so that the static updateState can reach them. Each call
     * to initServicioContinuo replaces both with new instances.
     */
    private static DocumentosAdapter mAdapter;
    private RecyclerView.LayoutManager layoutManager;
    private static ArrayList<DocumentoModel> mDataSet;

    //=============================================//
    // Numero de caracteres maximo
    private int maxCaracters=0;
    //===============================================//
    // Loading
    private SimpleArcDialog loader = null;
    //===============================================//


    //=============================================//
    // Constructor
    public ServicioContinuoController(){
    }
    public ServicioContinuoController(String ticket, String descripcion_servicio, String id_servicio, String id_requerimiento_calbevan){
        // The ticket, service description and ids are kept as given and are used as POST
        // parameters, and the description is also shown as the topic. They are also kept in the
        // arguments, from which onCreateView takes them back when the system recreates this
        // fragment through the no-argument constructor.
        this.ticket=ticket;
        this.descripcion_servicio = descripcion_servicio;
        this.id_servicio = id_servicio;
        this.id_requerimiento_calbevan=id_requerimiento_calbevan;
        Bundle arguments = new Bundle();
        arguments.putStringArray("requerimiento", new String[]{ticket, descripcion_servicio, id_servicio, id_requerimiento_calbevan});
        setArguments(arguments);
    }
    //=============================================//
    //onCreate
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // If there is no connection, the toast is shown and the screen is left, and the rest of
        // this method does not run.
        View view = inflater.inflate(R.layout.fragment_servicio_continuo_controller, container, false);
        //Controlador de conexion
        boolean isOnline = CheckConnection.getConection(getActivity());
        //===============================================//
        if (!isOnline){
            //Avisa
            Toast.makeText(getActivity(), "Se requiere conexión a internet para continuar",Toast.LENGTH_LONG).show();
            //Regresa
            getFragmentManager().popBackStack();
            return view;
        }
        //===============================================//
        //Datos del requerimiento
        if (getArguments() != null) {
            String[] requerimiento = getArguments().getStringArray("requerimiento");
            ticket = requerimiento[0];
            descripcion_servicio = requerimiento[1];
            id_servicio = requerimiento[2];
            id_requerimiento_calbevan = requerimiento[3];
        }
        //===============================================//
        //Maximo de caracteres
        maxCaracters = getContext().getResources().getInteger(R.integer.max_characters);
        //===============================================//
        //Carga Loader
        loader = App.getLoader(getActivity());
        //===============================================//
        //Campos
        lblTema = view.findViewById(R.id.txtTema);
        txtaProblema = view.findViewById(R.id.txtaProblema);
        btnAdjuntar = view.findViewById(R.id.btnAdjuntar);
        btnCrear = view.findViewById(R.id.btnCrear);
        backButton = view.findViewById(R.id.backButton);
        info = view.findViewById(R.id.info);
        rv_documentos = view.findViewById(R.id.rv_documentos);
        //===============================================//
        txtCaracters = view.findViewById(R.id.txtCaracteres);
        //===============================================//
        //Inicia
        initServicioContinuo();
        //===============================================//
        return view;
    }
    //=============================================//
    //Inicializador de la mesa de sevicio continuo
    private void initServicioContinuo(){
        //Inicializa dataset de documentos
        mDataSet = new ArrayList<>();
        //===============================================//
        rv_documentos.setHasFixedSize(true);
        //===============================================//
        //Gestor de layout con 3 columnas
        layoutManager = new GridLayoutManager(getActivity(), 3);
        //===============================================//
        //Coloca el gestor de layout sobre como será acomodado el layout
        rv_documentos.setLayoutManager(layoutManager);
        //===============================================//
        //Adaptador con los elementos
        mAdapter = new DocumentosAdapter(mDataSet, "CONTINUO");
        //===============================================//
        //Coloca el adaptador
        rv_documentos.setAdapter(mAdapter);
        //===============================================//
        //Actualiza el contador de caracteres restantes
        txtaProblema.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // The counter is updated only after each change, using the full text of the field.
            @Override
            public void afterTextChanged(Editable s) {
                //Obtiene la longitud del texto
                int cars = s.toString().length();
                // The remaining count is maxCaracters minus the current length; it is not clamped
                // here. For example, with a maximum of 500 and 120 characters typed, it shows 380.
                txtCaracters.setText("Caracteres restantes: " + (maxCaracters - cars));
            }
        });
        //===============================================//
        //Coloca el tema al seleccionado
        lblTema.setText(descripcion_servicio);
        //===============================================//
        //Listener Regresar
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //===============================================//
                //Componente raíz de la vista
                View parent = getView().getRootView();
                //Oculta el teclado si está visible
                MainActivity.hideKeyboard(getActivity(), parent);
                //Hace pop back stack
                getFragmentManager().popBackStack();
            }
        });
        //===============================================//
        //Listener información
        info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Alerta
                new SimpleDialog.Builder(getActivity())
                        .setTitle("Consejos de solicitud")
                        .setContent(getString(R.string.tooltip),3)
                        .setBtnConfirmTextColor("#FF9C00")
                        .setBtnConfirmText("Aceptar")
                        .onConfirm(new SimpleDialog.BtnCallback() {
                            @Override
                            public void onClick(SimpleDialog dialog, SimpleDialog.BtnAction which) {
                                dialog.cancel();
                            }
                        })
                        .show();

            }
        });
        //===============================================//
        //Botón de adjuntar
        btnAdjuntar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Abre el explorador de documentos
                performFileSearch();
            }
        });
        //===============================================//
        //Boton de cear
        btnCrear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Sube la información
                uploadImage();
            }
        });
    }
    //Método para desplegar el explorador de documentos
    public void performFileSearch() {

        // ACTION_OPEN_DOCUMENT is the intent to choose a file via the system's file
        // browser.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

        // Filter to only show results that can be "opened", such as a
        // file (as opposed to a list of contacts or timezones)
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        // Show all documents available via installed storage providers.
        intent.setType("*/*");

        // The chosen document comes back in onActivityResult under READ_REQUEST_CODE; any other
        // request code is ignored there.
        startActivityForResult(intent, READ_REQUEST_CODE);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent resultData) {

        // The ACTION_OPEN_DOCUMENT intent was sent with the request code
        // READ_REQUEST_CODE. If the request code seen here doesn't match, it's the
        // response to some other intent, and the code below shouldn't run at all.

        if (requestCode == READ_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            //Modelo
            DocumentoModel documento = new DocumentoModel();
            new Uri.Builder().build();
            // The document selected by the user won't be returned in the intent.
            // Instead, a URI to that document will be contained in the return intent
            // provided to this method as a parameter.
            // Pull that URI using resultData.getData().
            File myFile = new File(resultData.getData().getPath());
            // The document name and content are read from the Uri through the ContentResolver, not
            // from this File.
            String path = myFile.getAbsolutePath();
            String nombre = null;
            if (path != null) {
                //Obtenemos uri del documento
                Uri uriFile = resultData.getData();
                //Content Resolver
                ContentResolver contentResolver = getActivity().getContentResolver();
                //Cursor
                Cursor cursor = contentResolver.query(uriFile, null, null, null, null);

                if (cursor == null) {
                    nombre = uriFile.getPath();
                } else {
                    // Only the first row is read, and the name is taken from its DISPLAY_NAME
                    // column. When the provider returns no cursor, the Uri path is used as the
                    // name instead.
                    cursor.moveToFirst();
                    int idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    nombre = cursor.getString(idx);
                    cursor.close();
                }
                //===============================================//
                //Coloca el nombre del documento
                documento.setDocumento_name(nombre);
                //Convertimos el documento a String con Base64
                //Lee el flujo entrante desde el documento, que se cierra al terminar
                try (InputStream inputStream = contentResolver.openInputStream(uriFile)) {
                    //Obtene los Bytes
                    byte[] inputData = getBytes(inputStream);
                    //Genera un mapa de bits
                    Bitmap bitmap = BitmapFactory.decodeByteArray(inputData, 0, inputData.length);

                    //Convertimos el documento a string para enviar al servidor
                    String doc = Base64.encodeToString(inputData, Base64.DEFAULT);
                    //Obtenemos cantidad de bytes del archivo
                    String bits = String.valueOf(inputData.length);

                    //Estable el bitmap en el documento
                    documento.setImagePrev(bitmap);
                    //Estable el contenido en Base64
                    documento.setDocumento_content(doc);
                    //Establece el tamaño
                    documento.setDocumento_bits(bits);
                    //Agrega el documento
                    mDataSet.add(documento);
                    //Notifica al adaptador que se agrego un dato
                    mAdapter.notifyDataSetChanged();
                    //Update state
                    updateState();

                } catch (Exception e) {
                    // If reading fails, nothing is added to mDataSet, the attach button keeps its
                    // state, and the exception message is shown in the alert.
                    e.printStackTrace();
                    makeErrorAlert("Error en carga de documento", e.getMessage());

                }

            }
        }
    }
    //Método que actualiza el estado de los documentos
    public static void updateState(){
        //Si hay menos de 3 archivos, permite adjuntar
        if (mDataSet.size()<=2){
            //Habilita
            btnAdjuntar.setEnabled(true);
            // With 0 to 2 documents, adding is still allowed. The third document disables the
            // button, which matches the three slots that getParams sends.
            btnAdjuntar.setBackgroundResource(R.drawable.darkblue_button_rounded);
        }
        //Si ya hay 3 archivos, no permite adjuntar
        else {
            //Deshabilita
            btnAdjuntar.setEnabled(false);
            // The lighter background marks the button as disabled.
            btnAdjuntar.setBackgroundResource(R.drawable.lightblue_button_rounded);
        }
    }
    //Obtiene los bytes a partir del flujo entrante (InputStream)
    public byte[] getBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        // The stream is read in 1024-byte chunks until read returns -1, and the whole file is kept
        // in memory. For example, a 2500-byte file is read as 1024, 1024 and 452 bytes.
        byte[] buffer = new byte[1024];
        int items;
        while ((items = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, items);
        }
        return byteBuffer.toByteArray();
    }
    //=================================================
    //Metodo subir archivo por POST
    public void uploadImage() {
        // The loader is shown before the request is queued. It is closed in both the success and
        // the error listener, and in onDestroy if the screen goes away first.
        loader.show();
        //Request
        StringRequest stringRequest;
        stringRequest = new StringRequest(Request.Method.POST, UPLOAD_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        //Fin de la solicitud
                        if (loader != null) loader.cancel();
                        // Once the screen is gone there is no activity for the dialog.
                        if (!isAdded()) return;
                        //===================================================//
                        String[] responseArray = response.split("\\|");
                        // The reply is expected as "code|message". The code counts as success only
                        // when it is "1" after all whitespace is removed, so " 1\n" also succeeds.
                        // In both branches, responseArray[1] is shown as the dialog text, or the
                        // whole reply when it has no "|".
                        String code = responseArray[0];

                        //===================================================//
                        //Verifica código
                        if (code.replaceAll("\\s+", "").equals("1")) {
                            //===================================================//

                            new SimpleDialog.Builder(getActivity())
                                    .setTitle("Mesa de ayuda")
                                    .setContent(responseArray.length > 1 ? responseArray[1] : response,3)
                                    .setBtnConfirmText("Sí, Vamos")
                                    .setBtnConfirmTextColor("#F49B07")
                                    .onConfirm(new SimpleDialog.BtnCallback() {
                                        @Override
                                        public void onClick(SimpleDialog dialog, SimpleDialog.BtnAction which) {
                                            dialog.cancel();
                                            // Confirming closes the dialog and pops once, going
                                            // back to the previous screen.
                                            getFragmentManager().popBackStack();
                                        }
                                    })
                                    .setBtnCancelTextColor("#F49B07")
                                    .setBtnCancelText("No, regresar")
                                    .onCancel(new SimpleDialog.BtnCallback() {
                                        @Override
                                        public void onClick(SimpleDialog dialog, SimpleDialog.BtnAction which) {
                                            dialog.cancel();
                                            //Hacemos 2 pops
                                            FragmentManager manager = getFragmentManager();
                                            // Popping twice leaves this screen and the one before
                                            // it. The confirm button pops only once.
                                            manager.popBackStack();
                                            manager.popBackStack();
                                        }
                                    })
                                    .show();
                            //===================================================//
                        } else {
                            //===================================================//
                            new SimpleDialog.Builder(getActivity())
                                    .setTitle("Mesa de ayuda")
                                    .setContent(responseArray.length > 1 ? responseArray[1] : response,3)
                                    .setBtnConfirmText("Entendido")
                                    .setBtnConfirmTextColor("#F49B07")
                                    .onConfirm(new SimpleDialog.BtnCallback() {
                                        @Override
                                        public void onClick(SimpleDialog dialog, SimpleDialog.BtnAction which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                            //===================================================//
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (loader != null) loader.cancel();
                        if (!isAdded()) return;
                        //===================================================//
                        new SimpleDialog.Builder(getActivity())
                                .setTitle("Mesa de ayuda")
                                .setContent("Hubo intermitencia en la comunicación.\n" +
                                        "Verifica tú requerimiento si fue creado éxitosamente.",3)
                                .setBtnConfirmText("Vamos a revisar")
                                .setBtnConfirmTextColor("#F49B07")
                                .onConfirm(new SimpleDialog.BtnCallback() {
                                    @Override
                                    public void onClick(SimpleDialog dialog, SimpleDialog.BtnAction which) {
                                        dialog.dismiss();
                                        // After a communication error the screen is closed anyway,
                                        // so the user can check the requirement elsewhere.
                                        getFragmentManager().popBackStack();

                                    }
                                })
                                .show();
                        //===================================================//
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                //Extrae el contenido del campo
                String nota = txtaProblema.getText().toString().trim();
                //Arreglo con nombres, tamaños y binarios del documento
                String[] nombre = new String[3];
                // Empty slots get the name "none", content "0" and size "0". The size must stay a
                // numeric string because all three sizes are passed to Integer.parseInt for the
                // total. Real sizes come from String.valueOf of the byte count, so they parse too.
                String[] binario = new String[3];
                String[] bits = new String[3];


                //Recupera la información de llenado para 3 documentos
                for (int i = 0; i < 3; i++) {
                    //Verifica que exista el documento
                    if (i < mDataSet.size()) {
                        //Nombre del documento
                        nombre[i] = mDataSet.get(i).getDocumento_name();
                        //Contenido del documento
                        binario[i] = mDataSet.get(i).getDocumento_content();
                        //Facilitar el tamaño
                        bits[i] = mDataSet.get(i).getDocumento_bits();
                    } else {
                        //Nombre del documento
                        nombre[i] = "none";
                        //Contenido del documento
                        binario[i] = "0";
                        //Facilitar el tamaño
                        bits[i] = "0";
                    }
                }
                //Suma los tamaños, verifica que sean menores a 5MB
                int sumaBits = Integer.parseInt(bits[0]) + Integer.parseInt(bits[1]) + Integer.parseInt(bits[2]);
                //Si se excede el tamaño, no se envían documentos
                if (sumaBits > 5120000) {
                    // When the three sizes add up to more than 5120000 bytes, every slot is reset
                    // to the placeholders, so the note is still sent but with no documents. For
                    // example, files of 2000000, 2000000 and 1500000 bytes add up to 5500000, so
                    // none of them is sent.
                    for (int i = 0; i < 3; i++) {
                        nombre[i] = "none";
                        binario[i] = "0";
                        bits[i] = "0";
                    }
                }
                //Idservicio
                String idservicio = id_servicio;
                //Namesevicio
                String namesevicio = descripcion_servicio;
                //Creación de mapa
                Map<String, String> params = new HashMap<String, String>();
                // The employee id is taken from the logged-in session when the parameters are
                // built, not when the screen is created.
                params.put("emplid", Login.getInstance(getActivity()).getLogin().getNumero_emplid());
                params.put("id_requerimiento_calbevan",id_requerimiento_calbevan);
                params.put("ticket", ticket);
                params.put("idservicio",idservicio);
                params.put("nameservicio", namesevicio);
                params.put("nota", nota);
                //Documento 1
                params.put("nombrearchivo", nombre[0]);
                params.put("binarioarchivo", binario[0]);
                params.put("bitsarchivo",  bits[0]);
                //Documento 2
                params.put("nombrearchivo2", nombre[1]);
                params.put("binarioarchivo2", binario[1]);
                params.put("bitsarchivo2", bits[1]);
                //Documento 3
                params.put("nombrearchivo3", nombre[2]);
                params.put("binarioarchivo3", binario[2]);
                params.put("bitsarchivo3", bits[2]);
                //===================================================//
                return params;

            }
        };
        //===========================================//
        // The timeout is 120000 ms (120 s), with 0 retries and a backoff multiplier of 1, so the
        // POST is sent once. This is why the error dialog asks the user to check whether the
        // requirement was created: a timeout can happen after the server has already received the
        // request. The policy is set before the request is queued, where a dispatcher may take it.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                120000,//120 segundos
                0,//0 mean no retry, if you add a retry please make sure the request is idempotent
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MySingleton.getmInstance(getActivity()).addToRequestQue(stringRequest);


    }
    //Creamos un métodopara generar la alerta de upload
    private void makeErrorAlert(String titulo, String mensaje) {
        //===============================================//
        //Alerta
        new SimpleDialog.Builder(getActivity())
                .setTitle(titulo)
                .setContent(mensaje,3)
                .setBtnConfirmTextColor("#FF9C00")
                .setBtnConfirmText("Aceptar")
                .onConfirm(new SimpleDialog.BtnCallback() {
                    @Override
                    public void onClick(SimpleDialog dialog, SimpleDialog.BtnAction which) {
                        //Cierra Loader
                        if (loader!=null){
                            loader.cancel();
                        }
                        dialog.cancel();
                    }
                })
                .show();

    }

    @Override
    public void onDestroy() {
        // The loader is closed here so it does not stay on screen after the fragment is destroyed.
        super.onDestroy();
        if (loader!=null){
            loader.cancel();
        }
    }
}
