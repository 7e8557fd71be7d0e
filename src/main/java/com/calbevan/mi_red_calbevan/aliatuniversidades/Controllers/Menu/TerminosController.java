/*
 * Shows a terms screen and sends the user's identity and location values to a remote service once
 * a token is available. onCreateView wires the back button and resolves data5 through Wherebouts,
 * falling back to stored values when the first lookup is empty. It then starts a Dynamics whose
 * onReady callback encrypts three values with the token. Those values go out as parameters of a
 * GET request through ReSTClient, and both of its callbacks are empty.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Crypto;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Dynamics;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.DynamicsListener;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Localization.Wherebouts;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Login;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Rester.ReSTCallback;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Rester.ReSTClient;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Rester.ReSTRequest;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Rester.ReSTResponse;
import com.calbevan.mi_red_calbevan.aliatuniversidades.R;
import com.android.volley.Request;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class TerminosController extends Fragment implements DynamicsListener {

    private ImageView imageView;
    /**
     * Starts empty and is filled in onCreateView before Dynamics starts. onReady reads it as the
     * plain value to encrypt.
     */
    private String data5 = "";
    private boolean x = true;

    public TerminosController(){

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_terminos_controller, container, false);
        x = true;

        imageView = view.findViewById(R.id.backButton);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back button pops the fragment back stack to leave this screen.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // An empty result falls back to the stored location. Either way data5 is set before
        // Dynamics starts, because onReady reads it.
        this.data5 = Wherebouts.getData5(getContext(), getActivity());
        if(this.data5.equals("")){
            // The stored values are read as a string array and then turned into the data5 string
            // by the array overload of getData5.
            String []localization = Wherebouts.getStringData5(getContext());
            this.data5 = Wherebouts.getData5(getContext(), localization);
            Dynamics dynamics = new Dynamics();
            dynamics.listener = this;
            dynamics.run();
        }else{
            Dynamics dynamics = new Dynamics();
            dynamics.listener = this;
            dynamics.run();
        }

        return view;
    }

    @Override
    public void onReady(String token) {
        // data1 joins the employee number and the institution from the current login, for example
        // "12345" and "ABC" giving "12345ABC".
        String data1 = Login.getInstance(getContext()).getLogin().getNumero_emplid() + Login.getInstance(getContext()).getLogin().getMiInstitucion();
        String data4 = "android";
        // A local copy is encrypted, so the field keeps its plain value and a later onReady call
        // would encrypt the original text again, not the cipher text.
        String data5 = this.data5;
        String URL = "https://apps.universidad.example/miredalumnos/webservicenew/webservicepolitica.php";
        try {
            // Each of the three values is encrypted separately with the same token.
            data1 = Crypto.AES_Encode(data1, token);
            data4 = Crypto.AES_Encode(data4, token);
            data5 = Crypto.AES_Encode(data5, token);

            ReSTClient client = new ReSTClient(URL);
            ReSTRequest activateRequest = new ReSTRequest(Request.Method.GET, "");
            activateRequest.addHeader("Accept", "application/json");
            activateRequest.addHeader("Content-Type", "application/json");
            // The three encrypted values are attached as the request parameters data1, data4 and
            // data5.
            activateRequest.addParameter("data1", data1);
            activateRequest.addParameter("data4", data4);
            activateRequest.addParameter("data5", data5);
            // Both callbacks are empty, so neither a reply nor an error changes the screen or is
            // reported.
            client.execute(activateRequest, new ReSTCallback() {
                @Override
                public void onSuccess(ReSTResponse response) {
                }
                @Override
                public void onError(ReSTResponse response) {
                }
            });
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }
    }
}
