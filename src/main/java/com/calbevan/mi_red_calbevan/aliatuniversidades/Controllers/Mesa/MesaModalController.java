/*
 * Shows a notice screen before the service desk list. The accept button calls saveRemedy on the
 * Login instance when the switch is on, then moves to MesaServiciosController under the tag
 * "MESA"; tapping the text opens ServiciosEscolaresController for profile data correction. The
 * showed flag, set when the view is destroyed, makes the same fragment instance pop itself if its
 * view is created again.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Mesa;

import android.os.Build;
import android.os.Bundle;
import android.text.Layout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.MesaServiciosController;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.FragmentChanger;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Login;
import com.calbevan.mi_red_calbevan.aliatuniversidades.R;

public class MesaModalController extends Fragment {

    private TextView txtInfo;

    private Switch showAgain;

    private Button btnAceptar;

    private boolean showed = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_mesa_modal_controller, container, false);



        // showed is false on first display and becomes true only in onDestroyView; the view is
        // still inflated and returned while the pop is queued.
        if(showed)
            getFragmentManager().popBackStack();

        txtInfo = (TextView) view.findViewById(R.id.infoText);
        showAgain = (Switch) view.findViewById(R.id.showAgain);
        btnAceptar = (Button) view.findViewById(R.id.btnAceptar);

        // setJustificationMode exists only from API 26, so older devices keep the default
        // alignment.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            initText();

        initModal();

        return view;
    }



    private void initModal() {
        btnAceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(showAgain.isChecked())
                    Login.getInstance(getActivity()).saveRemedy();

                FragmentChanger.changeFragment("MESA", new MesaServiciosController(),  getFragmentManager());
            }
        });
        txtInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentChanger.changeFragment("DATOSESCOLARES", new ServiciosEscolaresController("Actualización y/o Corrección de Datos de Perfil del Estudiante"), getFragmentManager());
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        showed = true;
    }

    private void initText() {
        txtInfo.setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
    }
}
