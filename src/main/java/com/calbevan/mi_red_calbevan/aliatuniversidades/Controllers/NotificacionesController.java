/*
 * Lists the notifications handed to the constructor in a RecyclerView, with dividers between rows
 * and a back button that pops the back stack. The list reference is kept at construction and
 * passed to NotificacionesAdapter when the view is created. The static loaderStatus lets other
 * code show or hide a loader dialog that App.getLoader creates in onCreateView.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calbevan.mi_red_calbevan.aliatuniversidades.Adapters.NotificacionesAdapter;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.App;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Login;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Server.Notifications.Notification;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Models.LoginModel;
import com.calbevan.mi_red_calbevan.aliatuniversidades.R;
import com.leo.simplearcloader.SimpleArcDialog;

import java.util.ArrayList;

public class NotificacionesController extends Fragment {
    private ImageView imageView;

    private RecyclerView rv_notificaciones;
    private NotificacionesAdapter notificacionesAdapter;
    /**
     * Static, so all instances share one dialog. Each onCreateView replaces it with a new one for
     * the current activity.
     */
    private static SimpleArcDialog loader;
    /**
     * The reference given to the constructor is the one handed to the adapter in
     * initNotificaciones.
     */
    private ArrayList<Notification> notifications;
    private Login login;
    private LoginModel loginData;
    private String url;

    public NotificacionesController(ArrayList<Notification> _notifications){
        this.notifications = _notifications;
    }

    /**
     * Used when the system recreates the fragment; the list passed in is not kept, so it is empty.
     */
    public NotificacionesController(){
        this(new ArrayList<Notification>());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view  = inflater.inflate(R.layout.fragment_notifications_controller, container, false);
        login = Login.getInstance(getActivity());
        loginData = login.getLogin();
        imageView = view.findViewById(R.id.backButton);
        rv_notificaciones = view.findViewById(R.id.rv_notificaciones);
        initNotificaciones();
        loader = App.getLoader(getActivity());

        return view;
    }

    private void initNotificaciones() {

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        notificacionesAdapter = new NotificacionesAdapter(getActivity(), notifications, getActivity());
        LinearLayoutManager llmv = new LinearLayoutManager(getActivity());
        // The divider takes its orientation from the layout manager, which is vertical by default,
        // so lines separate rows.
        DividerItemDecoration divider = new DividerItemDecoration(rv_notificaciones.getContext(), llmv.getOrientation());
        rv_notificaciones.addItemDecoration(divider);
        rv_notificaciones.setLayoutManager(llmv);
        rv_notificaciones.setAdapter(notificacionesAdapter);
    }

    /**
     * Showing needs onCreateView to have run at least once, since loader is set only there. Hiding
     * does nothing while loader is null.
     */
    public static void loaderStatus(boolean enabled){
        if(enabled)
            loader.show();
        else
        if(loader!=null)
            loader.cancel();
    }


}
