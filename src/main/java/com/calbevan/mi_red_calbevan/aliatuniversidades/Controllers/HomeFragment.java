/*
 * Builds the home screen for the logged-in user. It shows a two-column grid from HomeAdapter and
 * fills greeting, id, institution, campus and program from the Login singleton's model. It loads
 * the user's photo with Glide and picks a logo by the position of the user's institution code in a
 * fixed list. Without a connection it shows a toast and ends the process five seconds later. The
 * photo view is kept in a static field so setFoto can reload it after onCreateView has run.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calbevan.mi_red_calbevan.aliatuniversidades.Adapters.HomeAdapter;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.CheckConnection;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Login;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Models.LoginModel;
import com.calbevan.mi_red_calbevan.aliatuniversidades.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.regex.Pattern;

public class HomeFragment extends Fragment {

    /**
     * Static so the static setFoto can reach it; it holds the view from the latest onCreateView
     * and is null before the first one.
     */
    private static ImageView photo;
    private RecyclerView rv_home;
    private LoginModel loginModel;
    private Login login;

    SharedPreferences sharedPreferences;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home_controller, container, false);

        rv_home = view.findViewById(R.id.rv_home);
        login = Login.getInstance(getActivity());
        loginModel = login.getLogin();
        sharedPreferences = getActivity().getSharedPreferences("pref_credential", Context.MODE_PRIVATE);

        initHomeOptions();

        // When getConection returns false, System.exit(0) ends the whole process after 5000 ms,
        // while the rest of onCreateView still runs in the meantime.
        if(!CheckConnection.getConection(getActivity())){
            Toast.makeText(getActivity(), "Se requiere conexión a internet para continuar", Toast.LENGTH_LONG).show();

            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    System.exit(0);
                }

            }, 5000);

        }

        TextView txtName = view.findViewById(R.id.txtName);
        TextView txtId = view.findViewById(R.id.txtId);
        TextView txtInstitucion = view.findViewById(R.id.institucion);
        TextView txtCampus = view.findViewById(R.id.campus);
        TextView txtPrograma = view.findViewById(R.id.programa);
        ImageView imgCampus = view.findViewById(R.id.imgCampus);

        photo = view.findViewById(R.id.imageView3);

        // The greeting is the hola string, a space, the name and "!".
        txtName.setText(getString(R.string.hola) + " " + loginModel.getNombre() + "!");
        txtId.setText(getString(R.string.id_label) + " " + loginModel.getNumero_emplid());
        txtInstitucion.setText(loginModel.getMiInstitucion());
        txtCampus.setText(loginModel.getDescr_campus());
        txtPrograma.setText(loginModel.getCarrera_mostrar());


        String url = Login.getInstance(getContext()).getLogin().getUrlfoto();
        // No disk or memory cache, so every load fetches the image again and a new photo at the
        // same url shows up.
        Glide
                .with(this)
                .load(url)
                .placeholder(R.drawable.ic_generic_avatar)
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .into(photo);


        // The position of each code decides the logo, so inserting or reordering codes changes
        // which branch every later code hits.
        String instituciones = "ETAC|UNEAQ|UNEAS|UNEAC|UNEAA|UVGVI|UVGCP|UVGYU|UVGCA|UVGTU|UVGCE|UVGPI|UVGCM|UVGTA|UNETJ|UNEMX|UTNSL|CNDIA|CORPO|ZNAGS|ZNCEN|ZNCOR|ZNNRE|ZNSLP|ZNSUR|ULC|ONALT";
        // String.split takes a regular expression, where a bare "|" would split between every
        // character; Pattern.quote makes it a literal separator.
        String [] result=instituciones.split(Pattern.quote("|"));
        // The list has 27 codes. Index 0, indices 1-4 with 14-15, indices 5-9 with 11-13, and
        // indices 10, 16, 17 with 25, and 26 each get their own logo; indices 18-24 get roseta_o.
        // Example: the code at index 14 takes the second branch. A code not in the list leaves the
        // layout's image.
        for (int i=0;i<result.length;i++){
            if (result[i].equals(loginModel.getMiInstitucion())){
                if (i==0){
                    imgCampus.setImageResource(R.drawable.ic_logo_etac);
                    break;
                }else if ((i>=1 && i<=4)||(i==14||i==15)){
                    imgCampus.setImageResource(R.drawable.ic_logo_unea);
                    break;
                }else if ((i>=5 && i<=9)||(i>=11 && i<=13)){
                    imgCampus.setImageResource(R.drawable.ic_logo_uvg);
                    break;
                }else if (i==10){
                    imgCampus.setImageResource(R.drawable.ic_logo_cest);
                    break;
                }else if (i==16){
                    imgCampus.setImageResource(R.drawable.ic_logo_utan);
                    break;
                }else if (i==17||i==25){
                    imgCampus.setImageResource(R.drawable.ic_logo_ulc);
                    break;
                }else if (i==26){
                    imgCampus.setImageResource(R.drawable.ic_logo_onalt);
                    break;
                }else if (i>=18){
                    imgCampus.setImageResource(R.drawable.roseta_o);
                    break;
                }
            }
        }
        return view;
    }

    private void initHomeOptions() {
        HomeAdapter homeAdapter = new HomeAdapter(getActivity());
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(),2);
        rv_home.setLayoutManager(gridLayoutManager);
        rv_home.setAdapter(homeAdapter);
    }

    /**
     * Uses the same placeholder and no-cache loading as onCreateView. It needs onCreateView to
     * have run so that photo is set, and the request is tied to the given context's lifecycle.
     */
    public static void setFoto(String urlPhoto, Context context){
        Glide
                .with(context)
                .load(urlPhoto)
                .placeholder(R.drawable.ic_generic_avatar)
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .into(photo);
    }

}
