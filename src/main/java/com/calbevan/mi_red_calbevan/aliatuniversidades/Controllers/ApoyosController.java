/*
 * Shows a support list in a RecyclerView fragment whose adapter needs encrypted user credentials.
 * onCreateView sets the module title and image, resolves data5 through Wherebouts and starts a
 * Dynamics run with this fragment as listener. When onReady receives the token, it reads the login
 * and builds the credentials with createCrypto. initApoyos then hands the employee id, the
 * credentials and the token to ApoyosAdapter. createCrypto also refreshes the data1, data4 and
 * data5e fields as a side effect.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calbevan.mi_red_calbevan.aliatuniversidades.Adapters.ApoyosAdapter;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Crypto;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Dynamics;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.DynamicsListener;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Localization.Wherebouts;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Login;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Models.LoginModel;
import com.calbevan.mi_red_calbevan.aliatuniversidades.R;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * A simple {@link Fragment} subclass.
 */
public class ApoyosController extends Fragment implements DynamicsListener {

    private ImageView imageView;
    /**
     * Set in onReady before createCrypto runs, because createCrypto encrypts the id read from it.
     */
    private LoginModel loginData;
    private RecyclerView rv_module;

    private String data1 = "", data4 = "", data5 = "", data5e = "";

    /**
     * Returns a new fragment with no argument bundle.
     */
    public static ApoyosController newInstance(String param1, String param2) {
        return new ApoyosController();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_module_controller, container, false);

        TextView moduleTitle = (TextView) view.findViewById(R.id.moduleTitle);
        moduleTitle.setText(getText(R.string.apoyos));
        ImageView moduleImage = (ImageView) view.findViewById(R.id.moduleImage);
        moduleImage.setImageResource(R.drawable.medicalcare);



        // The first lookup's result is kept unless it is empty, in which case the value comes from
        // the getStringData5 data instead.
        if ((this.data5 = Wherebouts.getData5(getContext(), getActivity())).equals("")) {

            final String[] data = Wherebouts.getStringData5(getContext());
            this.data5 = Wherebouts.getData5(getContext(), data);

        }

        // The listener is assigned before run() so the token is delivered to onReady.
        Dynamics dynamics = new Dynamics();
        dynamics.listener = this;
        dynamics.run();

        imageView = (ImageView) view.findViewById(R.id.backButton);
        rv_module = (RecyclerView) view.findViewById(R.id.rv_module);

        return view;

    }

    /**
     * Rellena la interfaz despues de recibir el token y obtener los datos de usuario correspondientes
     * @param token String con el secreto
     */
    @Override
    public void onReady( String token ) {

        // Must be assigned before createCrypto, which reads loginData for the value it returns.
        this.loginData = Login.getInstance(getActivity()).getLogin();
        String credentials = "";

        // java.util.Base64 exists only from API 26 (O), so only there are the ciphertext's bytes
        // Base64-encoded a second time, for example "abc" becomes "YWJj"; older devices pass the
        // encrypted string unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            String secret = ApoyosController.this.createCrypto(token);

            credentials = Base64.getEncoder().encodeToString(secret.getBytes());

        } else {
            credentials = createCrypto( token );
        }

        this.initApoyos( this.loginData.getNumero_emplid(), credentials, token );

    }

    /**
     * Encrypts with the token and returns the encrypted employee id, filling data1, data4 and
     * data5e along the way. On any crypto exception the trace is printed and the empty string is
     * returned, while fields assigned before the failure keep their new values.
     */
    public String createCrypto( String token ) {

        String resultado = "";

        try {

            // cifro los valores del login que se envian como parametros al servicio web
            this.data1 = Crypto.AES_Encode(Login.getInstance( getContext() ).getLogin().getNumero_emplid() + Login.getInstance( getContext() ).getLogin().getMiInstitucion(), token);
            this.data4 = Crypto.AES_Encode("android",token);
            this.data5e = Crypto.AES_Encode(data5,token);

            resultado = Crypto.AES_Encode( this.loginData.getNumero_emplid(), token );

        } catch (UnsupportedEncodingException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException e) {
            e.printStackTrace();

        }

        return resultado;

    }

    /**
     * A LinearLayoutManager lays the adapter's rows out as a vertical list; the back button is
     * wired here too.
     */
    private void initApoyos(final String emplid, final String creds, final String token) {

        final ApoyosAdapter apoyosAdapter = new ApoyosAdapter(getActivity(), getActivity(), emplid, creds, token );

        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        rv_module.setLayoutManager(llm);
        rv_module.setAdapter(apoyosAdapter);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops the activity's support back stack to return to the previous screen.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

    }

}
