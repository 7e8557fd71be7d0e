/*
 * Shows one absence-justification request, either an existing one in read-only form or a new one
 * being created for a class attendance record. In create mode, initNewRequest loads the reasons
 * into the spinner. The user writes a comment and may attach a document through the system picker.
 * Create then posts the body built by CreateJsonModel; if a document is held, checkResponseUpdate
 * takes the returned id and uploadImage sends the file as a second request. The fragment pops
 * itself once the final success dialog is confirmed. The fields model, resons and the static
 * documentoModel are shared by these callbacks, and loader is shown before each request and
 * cancelled by a response handler or by confirming an alert.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Classroom;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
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

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.App;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Downloader;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.JsonBuilder;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Rester.InputStreamVolleyRequest;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Rester.ReSTCallback;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Rester.ReSTClient;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Rester.ReSTRequest;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Rester.ReSTResponse;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Models.Absence.AbsenceModel;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Models.Absence.Assistance;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Models.Absence.Reason;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Models.DocumentoModel;
import com.calbevan.mi_red_calbevan.aliatuniversidades.R;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.brouding.simpledialog.SimpleDialog;
import com.leo.simplearcloader.SimpleArcDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Exactly one of model or newModel is set by the constructor used, and onCreateView picks the
 * detail or create layout from which one is non-null.
 */
public class JustificationRequestController extends Fragment {

    /**
     * Progress dialog taken from App in onCreateView; every cancel call checks it for null first.
     */
    private SimpleArcDialog loader = null;

    /**
     * Request being shown; in create mode initNewRequest replaces it with a fresh AbsenceModel
     * wrapping newModel, so later steps only read model.
     */
    private AbsenceModel model;
    /**
     * Reasons in the order the server returned them; the spinner items are their names, and a
     * selection is mapped back to a Reason by comparing names.
     */
    private ArrayList<Reason> resons;
    /**
     * Attendance record a new request is written for; null in detail mode.
     */
    private Assistance newModel;
    private Spinner sp_motive;
    private Button btnAdjuntar, btnCrear, btnVer;
    private EditText txta_justify;
    private View justify_document, view_create, view_request;
    /**
     * Attached document; being static it is held by the class rather than the instance, and null
     * means nothing is attached.
     */
    private static DocumentoModel documentoModel;
    private TextView justify_subject, justify_teacher, justify_date, txtTeacher, teacher_comments, tv_status, txt_motive;
    /**
     * Tags the picker result so onActivityResult handles only this request.
     */
    private static final int READ_REQUEST_CODE = 42;
    private FragmentManager fm;

    /**
     * Opens the screen in detail mode for an existing request.
     */
    public JustificationRequestController(AbsenceModel model) {
        this.model = model;
    }

    /**
     * Opens the screen in create mode for this attendance record.
     */
    public JustificationRequestController(Assistance newModel){ this.newModel = newModel; }

    /**
     * For the system, which recreates the screen with this constructor; neither the request nor
     * the absence is kept, so a recreated screen goes back to the previous one.
     */
    public JustificationRequestController() {
    }


    /**
     * Inflates the layout and wires the back button before the null check, so even a recreated
     * screen can go back. It then fills the views from model or from newModel.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_justification_request_controller, container, false);
        loader = App.getLoader(getActivity());
        fm = getFragmentManager();
        view.findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        // Recreated by the system without its request or absence: back to the previous screen.
        if (model == null && newModel == null) {
            fm.popBackStack();
            return view;
        }
        justify_subject = view.findViewById(R.id.a_list_subject);
        justify_teacher = view.findViewById(R.id.a_list_days);
        justify_date = view.findViewById(R.id.justify_date);
        btnAdjuntar = view.findViewById(R.id.btnAdjuntar);
        btnAdjuntar.setVisibility(View.GONE);
        btnCrear = view.findViewById(R.id.btnCrear);
        btnVer = view.findViewById(R.id.btn_ver);
        txta_justify = view.findViewById(R.id.txta_justify);
        justify_document = view.findViewById(R.id.justify_document);
        txtTeacher = view.findViewById(R.id.txtTeacher);
        teacher_comments = view.findViewById(R.id.teacher_comments);
        sp_motive = view.findViewById(R.id.sp_motive);
        view_create = view.findViewById(R.id.view_create);
        view_request = view.findViewById(R.id.view_request);
        tv_status = view.findViewById(R.id.tv_status);
        txt_motive = view.findViewById(R.id.txt_motive);

        // Detail mode: the reason is shown as fixed text and the comment box is disabled, so
        // nothing can be edited.
        if (model != null){
            // Compares with the four-letter text "null", not with a null reference.
            if (model.getPhysicalName().equals("null")){
                btnVer.setVisibility(View.GONE);
            }else{
                btnVer.setVisibility(View.GONE);
                // Downloads the stored document by request id as raw bytes, writes them to the
                // file for the original name, and opens it in another app.
                btnVer.setOnClickListener((View v) -> {
                    String url = "https://api.school.example/back/api/".concat("Justificacion/DescargarDocumento?id="+model.getId());
                    loader.show();
                    InputStreamVolleyRequest request = new InputStreamVolleyRequest(Request.Method.GET, url,
                            new Response.Listener<byte[]>() {
                                @Override
                                public void onResponse(byte[] response) {
                                    if (response!=null) {
                                        try {
                                            File file = Downloader.getFileCustomPath(model.getOriginalName());
                                            FileOutputStream outputStream = new FileOutputStream(file);
                                            outputStream.write(response);
                                            outputStream.close();
                                            // open_file looks up the same file again from the
                                            // model's original name.
                                            open_file(model.getOriginalName());
                                            // The loader is closed only after the write and the
                                            // open; if either fails, the alert closes it when
                                            // confirmed.
                                            if (loader != null){
                                                loader.cancel();
                                            }
                                        } catch (Exception e) {
                                            makeErrorAlert("Algo salió mal", "Intentalo de nuevo");
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            } ,new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            error.printStackTrace();
                        }
                    }, null);
                    // A new queue is built on each click, using the URL-connection stack.
                    RequestQueue mRequestQueue = Volley.newRequestQueue(getContext(), new HurlStack());
                    mRequestQueue.add(request);
                });
            }
            sp_motive.setVisibility(View.GONE);
            txt_motive.setVisibility(View.VISIBLE);
            txt_motive.setText(model.getReason().getName());
            txta_justify.setText(model.getComments());
            txta_justify.setEnabled(false);
            // Status ids map to the labels in the comments: 1 pending, 2 approved, 3 rejected. For
            // any other id, view_request keeps its layout visibility. The teacher's comment views
            // are hidden only while the request is pending.
            switch (model.getAbsenceStatus().getId()) {
                case 1: //Pendiente
                    view_request.setVisibility(View.VISIBLE);
                    tv_status.setText("ESTATUS: PENDIENTE");
                    // Context.getColor(int) needs API 23, so on older versions the status text
                    // keeps the colour set in the layout.
                    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        tv_status.setTextColor(getContext().getColor(R.color.light_orange));
                    }
                    txtTeacher.setVisibility(View.GONE);
                    teacher_comments.setVisibility(View.GONE);
                    break;
                case 2: //Aprobada
                    view_request.setVisibility(View.VISIBLE);
                    tv_status.setText("ESTATUS: APROBADA");
                    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        tv_status.setTextColor(getContext().getColor(R.color.cerulean));
                    }
                    teacher_comments.setText(model.getTeacher_comments());
                    break;
                case 3: //Rechazada
                    view_request.setVisibility(View.VISIBLE);
                    tv_status.setText("ESTATUS: RECHAZADA");
                    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        tv_status.setTextColor(getContext().getColor(R.color.red));
                    }
                    teacher_comments.setText(model.getTeacher_comments());
                    break;
            }
            initRequestDetail();
        }else{
            // Create mode: the spinner stays visible for choosing a reason and the fixed reason
            // text is hidden.
            txt_motive.setVisibility(View.GONE);
            view_create.setVisibility(View.VISIBLE);
            initNewRequest();
        }
        // Assigned after initNewRequest has issued the reasons request, and checkResponseReasons
        // adds to this list, so that callback relies on the list existing by the time it runs.
        resons = new ArrayList<>();
        return view;
    }

    /**
     * Fills the header from the request's attendance record: subject, teacher and class date. The
     * date is written in Mexican Spanish, and the first letter of each space-separated word is
     * capitalised. For example "lunes" becomes "Lunes" and "marzo" becomes "Marzo", while a day
     * token such as "05," stays the same.
     */
    private void initRequestDetail(){
        justify_subject.setText(model.getAssistance().getSchedule().getClassModel().getSubject().getName());
        justify_teacher.setText("Profesor/a: " + model.getAssistance().getSchedule().getEmployee().getName());
        SimpleDateFormat formatoFecha = new SimpleDateFormat("EEEE dd, MMMM yyyy", new Locale("es", "MX"));
        // Formatting in UTC keeps the shown day the same as the stored instant's UTC day, whatever
        // the device time zone.
        formatoFecha.setTimeZone(TimeZone.getTimeZone("UTC"));
        String fechaSinFormatear = formatoFecha.format(model.getAssistance().getDateClass().toDate());
        String[] palabras = fechaSinFormatear.split(" ");
        for (int i = 0; i < palabras.length; i++) {
            palabras[i] = palabras[i].substring(0, 1).toUpperCase() + palabras[i].substring(1).toLowerCase();
        }
        String fechaFormateada = String.join(" ", palabras);
        justify_date.setText(fechaFormateada);
    }

    /**
     * Fills the header from newModel the same way as initRequestDetail, though the teacher name
     * has no prefix here. It then builds the model the request will be posted from, fetches the
     * reasons and wires the attach, create and delete buttons.
     */
    private void initNewRequest(){
        justify_subject.setText(newModel.getSchedule().getClassModel().getSubject().getName());
        justify_teacher.setText(newModel.getSchedule().getEmployee().getName());
        SimpleDateFormat formatoFecha = new SimpleDateFormat("EEEE dd, MMMM yyyy", new Locale("es", "MX"));
        formatoFecha.setTimeZone(TimeZone.getTimeZone("UTC"));
        String fechaSinFormatear = formatoFecha.format(newModel.getDateClass().toDate());
        String[] palabras = fechaSinFormatear.split(" ");
        for (int i = 0; i < palabras.length; i++) {
            palabras[i] = palabras[i].substring(0, 1).toUpperCase() + palabras[i].substring(1).toLowerCase();
        }
        String fechaFormateada = String.join(" ", palabras);  // Une las palabras con espacios
        justify_date.setText(fechaFormateada);
        // CreateJsonModel and the response handlers read everything from model, so the attendance
        // record must be placed on it before Create is tapped.
        model = new AbsenceModel();
        model.setAssistance(newModel);
        String url = "https://api.school.example/back/api/".concat("Motivo");
        ReSTClient client = new ReSTClient(url);
        ReSTRequest request = new ReSTRequest(Request.Method.GET,"");
        // Closed by checkResponseReasons on success, or by the alert's confirm button on error.
        loader.show();
        client.execute(request, new ReSTCallback() {
            @Override
            public void onSuccess(ReSTResponse response) {
                checkResponseReasons(response.body);
            }

            @Override
            public void onError(ReSTResponse response) {
                makeErrorAlert("Algo salió mal", "Intentalo de nuevo");
            }
        });

        btnAdjuntar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performFileSearch();
            }
        });

        // A comment is required. The reason is matched to the spinner text by name, and the first
        // reason with that name wins. If a document is attached, the post is followed by the
        // upload.
        btnCrear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (txta_justify.getText().toString().length() > 0){
                    for (Reason reason:resons){
                        if (reason.getName().equals(sp_motive.getSelectedItem().toString())){
                            model.setReason(reason);
                            break;
                        }
                    }
                    model.setComments(txta_justify.getText().toString());
                    String urlCreate = "https://api.school.example/back/api/".concat("Justificacion");
                    loader.show();
                    // Returns null when any value it reads throws, for example when no reason has
                    // been set on the model.
                    JSONObject jsonObject = CreateJsonModel();
                    if(jsonObject != null) {
                        JsonObjectRequest jsonStrRequest = new JsonObjectRequest
                                (Request.Method.POST, urlCreate, jsonObject, new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        checkResponseUpdate(response.toString());
                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        makeErrorAlert("Algo salió mal", "Intentalo de nuevo");
                                    }
                                }){
                                    // Sends the body declared as UTF-8 JSON.
                                    @Override
                                    public Map<String, String> getHeaders() throws AuthFailureError {
                                        Map<String,String> params = new HashMap<String, String>();
                                        params.put("Content-Type", "application/json; charset=utf-8");
                                        return params;
                                    }
                                };

                        RequestQueue requestQueue = Volley.newRequestQueue(getActivity());
                        requestQueue.add(jsonStrRequest);
                        // A 120000 ms timeout with 0 retries, so the create request is sent once
                        // at most and a slow server is not posted to twice.
                        jsonStrRequest.setRetryPolicy(new DefaultRetryPolicy(
                                120000,
                                0,
                                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                    } else {
                        // Nothing could be built to post (for one, no reason was chosen): the
                        // alert closes the loader shown above.
                        makeErrorAlert("Algo salió mal", "Intentalo de nuevo");
                    }
                }else{
                    makeErrorAlert("Datos faltantes", "Se debe agregar una justificación");
                }
            }
        });
        // Drops the attachment, and updateState hides the card and enables attaching again.
        justify_document.findViewById(R.id.deleteDoc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                documentoModel = null;
                updateState();
            }
        });
    }

    /**
     * Expects an envelope with "Exito" as a boolean, "Dato" as a JSON array of reasons, and
     * "Mensaje" as the error text. The loader is closed first on both paths. Each element becomes
     * a Reason through parse, and the spinner lists the names in that order.
     */
    private  void checkResponseReasons(String response){
        if (loader != null){
            loader.cancel();
        }
        JSONObject json = JsonBuilder.stringToJson(response);
        // optBoolean gives false when the key is missing or not a boolean, so such a reply takes
        // the error branch.
        if (json.optBoolean("Exito")) {
            JSONArray reasonsArr = JsonBuilder.stringToJson(response).optJSONArray("Dato");
            ArrayList<String> reasonsNames = new ArrayList<>();
            for (int i=0; i<reasonsArr.length(); i++){
                JSONObject jsonObject = reasonsArr.optJSONObject(i);
                Reason reason = new Reason(jsonObject).parse();
                resons.add(reason);
            }
            for (Reason reason:resons){
                reasonsNames.add(reason.getName());
            }
            sp_motive.setAdapter(new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, reasonsNames));
            sp_motive.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // This loop has no break, so when two reasons share a name the last one is
                    // set, whereas the Create handler takes the first.
                    for (Reason reason:resons){
                        if (sp_motive.getSelectedItem().toString().equals(reason.getName())){
                            model.setReason(reason);
                        }
                    }
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        } else {
            makeErrorAlert("Algo salió mal", JsonBuilder.stringToJson(response).optString("Mensaje"));
        }
    }

    /**
     * Shows a one-button alert; confirming it also closes the loader, so each error path that
     * calls this leaves the loader up until the user taps Aceptar.
     */
    private void makeErrorAlert(String title, String message){
        new SimpleDialog.Builder(getContext())
                .setTitle(title)
                .setContent(message, 3)
                .setBtnConfirmText("Aceptar")
                .setBtnConfirmTextColor("#FF9C00")
                .onConfirm(new SimpleDialog.BtnCallback(){
                    @Override
                    public void onClick(SimpleDialog dialog, SimpleDialog.BtnAction action) {
                        dialog.cancel();
                        if (loader!=null){
                            loader.cancel();
                        }
                    }
                })
                .show();
    }

    public void performFileSearch() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        String[] extraMimeTypes;
        extraMimeTypes = new String[] {
                "application/msword",
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                "application/vnd.ms-powerpoint",
                "application/vnd.openxmlformats-officedocument.presentationml.presentation",
                "application/vnd.ms-excel",
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                "image/jpeg",
                "image/png",
                "application/pdf",
                "application/zip"
        };
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, extraMimeTypes);
        startActivityForResult(intent, READ_REQUEST_CODE);
    }

    /**
     * Builds documentoModel from the chosen content URI with its display name, the full bytes, a
     * bitmap preview, the Base64 text and the byte count, then shows the attachment card. Any
     * failure while reading shows an alert with the exception message.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent resultData) {
        if (requestCode== READ_REQUEST_CODE && resultCode == Activity.RESULT_OK){
            documentoModel = new DocumentoModel();
            Uri uri = resultData.getData();
            File file = new File(resultData.getData().getPath());
            if (file.getAbsolutePath() != null) {
                String docName = "";
                Cursor returnCursor = getActivity().getContentResolver().query(uri, null, null, null, null);
                // Display name of the chosen document, or its path when no cursor is available
                if (returnCursor == null){
                    docName = uri.getPath();
                }else {
                    int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    // A cursor starts before its first row, so it must be moved before getString
                    // is called.
                    returnCursor.moveToFirst();
                    docName = returnCursor.getString(nameIndex);
                    returnCursor.close();
                }
                try {
                    InputStream inputStream = getActivity().getContentResolver().openInputStream(uri);
                    //Para carga
                    byte[] bytes = getBytes(inputStream);
                    documentoModel.setFile(bytes);
                    documentoModel.setUri(resultData.getData());
                    documentoModel.setDocumento_name(docName);
                    //Para el imageView
                    Bitmap bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    documentoModel.setImagePrev(bm);
                    //Para Json
                    String encodedFile = Base64.encodeToString(bytes, Base64.DEFAULT);
                    // The count is the byte length written in decimal; a 2048-byte file gives
                    // "2048".
                    String bits = String.valueOf(bytes.length);
                    documentoModel.setDocumento_content(encodedFile);
                    documentoModel.setDocumento_bits(bits);
                    justify_document.setVisibility(View.VISIBLE);
                    updateState();
                } catch (Exception e) {
                    e.printStackTrace();
                    makeErrorAlert("Error en carga de documento", e.getMessage());
                }
            }
        }
    }

    /**
     * Copies the stream into memory in chunks of at most 1024 bytes until read returns -1. For
     * example, a 2500-byte stream usually arrives as 1024, 1024 and 452 bytes. An empty stream
     * gives an empty array.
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
     * Syncs the attachment card with documentoModel. While a document is held, the card shows its
     * preview or the default drawable plus its name, and attaching is disabled. With none held,
     * the card is hidden but keeps its space, and attaching is enabled again.
     */
    public void updateState(){
        if (documentoModel != null) {
            justify_document.setVisibility(View.VISIBLE);
            if (documentoModel.getImagePrev() != null){
                ((ImageView)justify_document.findViewById(R.id.imageHolder)).setImageBitmap(documentoModel.getImagePrev());
            }
            else{
                ((ImageView)justify_document.findViewById(R.id.imageHolder)).setImageDrawable(getContext().getDrawable(R.drawable.roseta));
            }

            ((TextView)justify_document.findViewById(R.id.txtDocName)).setText(documentoModel.getDocumento_name());
            btnAdjuntar.setEnabled(false);
        }else{
            justify_document.setVisibility(View.INVISIBLE);
            btnAdjuntar.setEnabled(true);
        }
    }

    /**
     * Handles the create reply. When a document is attached, "Dato" holds the new request id,
     * which uploadImage needs. The loader stays up through the upload. Without a document, the
     * success dialog closes the loader and leaves the screen.
     */
    private void checkResponseUpdate(String response){
        JSONObject json = JsonBuilder.stringToJson(response);
        if (json.optBoolean("Exito")) {
            if (documentoModel != null) {
                model.setId(JsonBuilder.stringToJson(response).optInt("Dato"));
                uploadImage();
            } else {
                new SimpleDialog.Builder(getContext())
                        .setContent("Su solicitud de justificación de inasistencia fue enviada exitosamente.")
                        .setBtnConfirmText("Aceptar")
                        .setBtnConfirmTextColor("#FF9C00")
                        .onConfirm(new SimpleDialog.BtnCallback() {
                            @Override
                            public void onClick(SimpleDialog dialog, SimpleDialog.BtnAction action) {
                                if (loader != null){
                                    loader.cancel();
                                }
                                // The loader is closed before popping so it does not outlive the
                                // fragment.
                                getFragmentManager().popBackStack();
                                dialog.cancel();
                            }
                        })
                        .show();
            }
        } else {
            makeErrorAlert("Algo salió mal", JsonBuilder.stringToJson(response).optString("Mensaje"));
        }
    }

    /**
     * Sends the new request's id as a parameter and the document bytes under the document's
     * display name. It must run after checkResponseUpdate has stored the id on model.
     */
    private void uploadImage(){
        String url = "https://api.school.example/back/api/".concat("Justificacion/GuardarDocumento");
        ReSTClient client = new ReSTClient(url);
        ReSTRequest request = new ReSTRequest(Request.Method.POST, "");
        request.addParameter("id", ""+model.getId());
        request.addFile(documentoModel.getDocumento_name(), documentoModel.getFile());
        client.execute(request, new ReSTCallback() {
            @Override
            public void onSuccess(ReSTResponse response) {
                checkResponseUploadImage(response.body);
            }
            @Override
            public void onError(ReSTResponse response) {
                makeErrorAlert("Algo salió mal", "Intentalo de nuevo");
            }
        });
    }

    /**
     * Reads the same "Exito"/"Mensaje" envelope as the other replies; on success it shows the same
     * confirmation and leaves the screen as the no-document path.
     */
    private  void checkResponseUploadImage(String response){
        JSONObject json = JsonBuilder.stringToJson(response);
        if (json.optBoolean("Exito")) {
            new SimpleDialog.Builder(getContext())
                    .setContent("Su solicitud de justificación de inasistencia fue enviada exitosamente.")
                    .setBtnConfirmText("Aceptar")
                    .setBtnConfirmTextColor("#FF9C00")
                    .onConfirm(new SimpleDialog.BtnCallback() {
                        @Override
                        public void onClick(SimpleDialog dialog, SimpleDialog.BtnAction action) {
                            if (loader != null){
                                loader.cancel();
                            }
                            getFragmentManager().popBackStack();
                            dialog.cancel();
                        }
                    })
                    .show();
        } else {
            makeErrorAlert("Algo salió mal", JsonBuilder.stringToJson(response).optString("Mensaje"));
        }
    }

    /**
     * Builds the nested post body: justification with comments, reason id, and assistance.
     * Assistance holds schedule and class ids, the student id and both dates as text. The mime
     * type and original name are added only when a document is attached. Any exception, such as a
     * null reason or a missing student, makes it return null.
     */
    private JSONObject CreateJsonModel(){
        JSONObject result;
        JSONObject justification;
        JSONObject reason;
        JSONObject assistance;
        try {
            justification = new JSONObject();
            justification.put("comments", model.comments);

            reason = new JSONObject();
            reason.put("id", model.getReason().getId());
            justification.put("reason", reason);

            assistance = new JSONObject();
            JSONObject schedule = new JSONObject();
            schedule.put("id", model.getAssistance().getSchedule().getId());
            JSONObject classModel = new JSONObject();
            classModel.put("id", model.getAssistance().getSchedule().getClassModel().getId());
            schedule.put("classModel", classModel);
            assistance.put("schedule", schedule);
            JSONObject student = new JSONObject();
            student.put("id", model.getAssistance().getStudent().getId());
            assistance.put("student", student);
            assistance.put("dateClass", model.getAssistance().getDateClass().toString());
            assistance.put("dateAssistance", model.getAssistance().getDateAssistance().toString());
            justification.put("assistance", assistance);

            if (documentoModel != null) {
                // org.json drops a key whose value is null, so when the resolver has no type for
                // the URI, "mimeType" is left out.
                justification.put("mimeType", getContext().getContentResolver().getType(documentoModel.getUri()));
                justification.put("originalName", documentoModel.getDocumento_name());
            }
            result = new JSONObject();
            result.put("justification",justification);
            return result;
        }
        catch (Exception e){
            return null;
        }
    }

    /**
     * Resolves the downloaded file from the model's original name and turns it into a content URI
     * through FileProvider. The authority must match the provider declared by the app. It then
     * asks the system for an app to view the file with the type the resolver reports.
     */
    public void open_file(String path)
    {
        // Get URI and MIME type of file
        File file = Downloader.getFileCustomPath(model.getOriginalName());
        Uri uri = FileProvider.getUriForFile(
                getContext(),
                "com.calbevan.mi_red_calbevan.aliatuniversidades.provider",
                file);
        String mime = getContext().getContentResolver().getType(uri);
        Intent i = new Intent();
        i.setAction(Intent.ACTION_VIEW);
        i.setDataAndType(uri, mime);
        // Without this flag the receiving app could not read the content URI.
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(i);
    }
}
