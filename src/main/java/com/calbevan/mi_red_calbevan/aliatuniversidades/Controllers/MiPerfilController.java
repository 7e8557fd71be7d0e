/*
 * Shows the signed-in student's profile. onCreateView binds the views, reads the login data once
 * from the Login singleton and opens the "pref_credential" preferences, then calls initPerfil,
 * which needs all three. initPerfil fills the institution, name, student ID and program text and
 * has Glide load the photo. The photo URL comes from the login model or, when that is an empty
 * string, from the "foto" field of the JSON saved under "jsonresponse".
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Login;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Models.LoginModel;
import com.calbevan.mi_red_calbevan.aliatuniversidades.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import org.json.JSONException;
import org.json.JSONObject;

public class MiPerfilController extends Fragment {
    private ImageView imageView;
    private TextView institucion,nombre,idalumno,carrera;
    private ImageView photo;
    private LoginModel loginData;
    SharedPreferences sharedPreferences;


    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view  = inflater.inflate(R.layout.fragment_mi_perfil_controller, container, false);
        // Read once per view creation, so the text shows the login data as it was when the view
        // was inflated.
        loginData = Login.getInstance(getActivity()).getLogin();
        imageView = view.findViewById(R.id.backButton);
        institucion = view.findViewById(R.id.txtInstitucion);
        nombre = view.findViewById(R.id.name);
        idalumno = view.findViewById(R.id.idStudent);
        carrera = view.findViewById(R.id.carrer);
        photo = view.findViewById(R.id.photo);

        // Must be opened before initPerfil runs, because its fallback photo branch reads the saved
        // response from these preferences.
        sharedPreferences = getActivity().getSharedPreferences("pref_credential", Context.MODE_PRIVATE);
        initPerfil();

        return view;
    }

    private void initPerfil() {

        // Popping the back stack returns to whatever fragment was shown before this one.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
        getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        institucion.setText(loginData.getMiInstitucion());
        nombre.setText(loginData.getNombre());
        idalumno.setText(loginData.getNumero_emplid());
        carrera.setText(loginData.getCarrera_mostrar());
        try {

        // Only an exactly empty URL sends control to the fallback branch, and the Login singleton
        // is queried again here instead of reusing loginData.
        if (!Login.getInstance(getContext()).getLogin().getUrlfoto().equals("")){
            String urlfoto = Login.getInstance(getContext()).getLogin().getUrlfoto();
             // Disk and memory caching are both off, so each display fetches the image again and a
             // changed photo at the same URL appears. The generic avatar shows until the load
             // finishes.
             Glide.with(this)
                    .load(urlfoto)
                        .placeholder(R.drawable.ic_generic_avatar)
                     .centerCrop()
                     .diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)
                     .into(photo);
        }else {
        // No photo URL in the login data: fall back to the one stored in the saved login response
        String jsonResponse= sharedPreferences.getString("jsonresponse","");
         // JSONException is thrown here or on the next line if the saved response is missing, is
         // not valid JSON, or lacks a "foto" key. The photo view then keeps the image from its
         // layout.
         JSONObject jsonObject= new JSONObject(jsonResponse);
         String fotoUser = jsonObject.getString("foto");
             Glide.with(this)
                     .load(fotoUser)
                     .placeholder(R.drawable.ic_generic_avatar)
                     .centerCrop()
                     .diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)
                     .into(photo);
        }
        } catch (JSONException e) {
        // Only logged, so the rest of the profile still shows.
        e.printStackTrace();
        }

    }


}
