/*
 * Shows the student's credential using data from the stored LoginModel: text fields, a photo
 * loaded with Glide, and a CODE_128 barcode of the student id. When launched with "goToPrint" set,
 * it posts a print request through a Retrofit CredencialApiServices. Every outcome of that
 * request, including failure, ends in an alert dialog built on the UI thread.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Services;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.calbevan.mi_red_calbevan.aliatuniversidades.API.CredencialApiServices;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Login;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Models.FolioRequestModel;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Models.LoginModel;
import com.calbevan.mi_red_calbevan.aliatuniversidades.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The student's digital credential: photo, name, id, career, campus, institution and a barcode of
 * the id. With the extra "goToPrint" it also requests the printed credential.
 */
public class MiCredencialController extends AppCompatActivity {

    /**
     * Retrofit requires a base URL that ends in a slash.
     */
    private static final String URL_CREDENCIAL = "https://apps.campus.example/credencial/api/";

    /**
     * The login is read once in onCreate and reused by requestPrint.
     */
    private LoginModel loginModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mi_credencial);
        loginModel = Login.getInstance(this).getLogin();

        ((TextView) findViewById(R.id.credentialName)).setText(loginModel.getNombre());
        ((TextView) findViewById(R.id.credentialId)).setText(loginModel.getNumero_emplid());
        ((TextView) findViewById(R.id.credentialCareer)).setText(loginModel.getCarrera_mostrar());
        ((TextView) findViewById(R.id.credentialCampus)).setText(loginModel.getDescr_campus());
        ((TextView) findViewById(R.id.credentialInstitution)).setText(loginModel.getMiInstitucion());

        // Disk and memory caching are both off, so the photo is downloaded again on each visit.
        // The placeholder shows while it loads.
        Glide.with(this)
                .load(loginModel.getUrlfoto())
                .placeholder(R.drawable.ic_generic_avatar)
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .into((ImageView) findViewById(R.id.credentialPhoto));

        // The same CODE_128 rendering as the reference sheet's barcodes.
        try {
            // An empty id leaves the barcode view as inflated.
            if (!loginModel.getNumero_emplid().equals("")) {
                // 268 and 200 are the requested bitmap width and height in pixels.
                BitMatrix bitMatrix = new MultiFormatWriter().encode(loginModel.getNumero_emplid(), BarcodeFormat.CODE_128, 268, 200);
                Bitmap bitmap = new BarcodeEncoder().createBitmap(bitMatrix);
                ((ImageView) findViewById(R.id.credentialBarcode)).setImageBitmap(bitmap);
            }
        } catch (WriterException e) {
            // An encoding failure only loses the barcode; the rest of the screen still works.
            e.printStackTrace();
        }

        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The extra defaults to false, so a plain launch only displays the credential.
        if (getIntent().getBooleanExtra("goToPrint", false))
            requestPrint();
    }

    /**
     * Posts the request for the printed credential; the answer carries its folio and status.
     */
    private void requestPrint() {
        // A new Retrofit client is built for each print request.
        CredencialApiServices services = new Retrofit.Builder()
                .baseUrl(URL_CREDENCIAL)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(CredencialApiServices.class);
        // Only the student id and career are sent. The other three fields stay null.
        FolioRequestModel request = new FolioRequestModel(null, loginModel.getNumero_emplid(), loginModel.getCarrera_mostrar(), null, null);
        services.createCredential(request).enqueue(new Callback<FolioRequestModel>() {
            @Override
            public void onResponse(Call<FolioRequestModel> call, Response<FolioRequestModel> response) {
                // Success needs an HTTP success code, a body and a folio. The message then reads
                // the folio label, the folio, a line break, the status label and the status.
                if (response.isSuccessful() && response.body() != null && response.body().getFolio() != null)
                    showMessage(getString(R.string.credencial_solicitada), getString(R.string.credencial_folio) + " " + response.body().getFolio()
                            + "\n" + getString(R.string.credencial_estado) + " " + response.body().getStatus());
                else
                    showMessage(getString(R.string.credencial_error), getString(R.string.credencial_error_detalle));
            }

            @Override
            public void onFailure(Call<FolioRequestModel> call, Throwable t) {
                // A transport failure shows the same error message as a refused request.
                showMessage(getString(R.string.credencial_error), getString(R.string.credencial_error_detalle));
            }
        });
    }

    /**
     * Retrofit answers on the main thread only where it detects Android, so the dialog is posted
     * there.
     */
    private void showMessage(final String title, final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Once the activity is finishing, the dialog is dropped instead of being attached
                // to a closing window.
                if (isFinishing())
                    return;
                new AlertDialog.Builder(MiCredencialController.this)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(R.string.credencial_aceptar, null)
                        .show();
            }
        });
    }
}
