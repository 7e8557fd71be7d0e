/*
 * Runs the signed-in student's main screen: a navigation drawer whose expandable menu and fixed
 * entries swap fragments through FragmentChanger or start other activities, plus a toolbar bell
 * that shows a notification count. Most network calls share one pattern: a new Dynamics object
 * hands a key dKey to its listener, which encrypts the employee id plus institution, the platform
 * text and the shared data5 value with Crypto.AES_Encode and sends them as data1, data4 and data5
 * through a ReSTClient. onCreate and every back-stack change resend the phone, version and
 * notification requests; onStart repeats the version check and onBackPressed the notification one.
 * Contact confirmation runs as a chain of dialogs, checkPhone to checkPhone1, checkPhone1a,
 * checkPhone2 and checkPhone3, each step started by a button and fed the values decrypted from the
 * previous reply.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.calbevan.mi_red_calbevan.aliatuniversidades.Adapters.MenuAdapter;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.ClassEvaluation.ClassEvaluationListController;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.ClassEvaluation.EvaluateClassController;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Classroom.AbsenceController;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Classroom.TestController;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Menu.TerminosController;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Mesa.ConsultaController;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Mesa.ServiciosEscolaresController;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Mesa.ServiciosFinancierosController;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Mesa.ServiciosTiController;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Payments.EstadoController;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Payments.FacturaController;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Payments.FechasController;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Payments.PagoController;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Payments.ReferenciaController;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Services.CalificacionesController;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Services.HistorialController;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Services.HorarioController;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Services.MiCredencialController;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Wifi.AccessoWifiController;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Wifi.RegistraWifiController;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.CheckConnection;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Crypto;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Dynamics;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.DynamicsListener;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.FragmentChanger;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.JsonBuilder;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Localization.Wherebouts;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Login;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Office365.AuthenticationManager;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Rester.ReSTCallback;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Rester.ReSTClient;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Rester.ReSTRequest;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Rester.ReSTResponse;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Server.Notifications.Notifications;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Models.HomeModel;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Models.LoginModel;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Models.MenuModel;
import com.calbevan.mi_red_calbevan.aliatuniversidades.BuildConfig;
import com.calbevan.mi_red_calbevan.aliatuniversidades.R;
import com.android.volley.Request;
import com.brouding.simpledialog.SimpleDialog;
import com.google.android.material.navigation.NavigationView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONObject;

import ru.nikartm.support.ImageBadgeView;

/**
 * Expects activity_main to provide the toolbar, drawer, nav host, expandable menu, bell, fixed
 * drawer entries, sign-out button and text views looked up in initMenu. Static fields here are
 * shared by every instance of the activity and keep the last values written to them.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Built in initMenu with nav_home as the only top-level destination and the drawer attached;
     * onSupportNavigateUp reuses it, so Up at that destination opens the drawer.
     */
    private AppBarConfiguration mAppBarConfiguration;

    private ExpandableListAdapter expandableListAdapter;
    private ExpandableListView expandableListView;
    /**
     * Group keys in the order the adapter shows them; onChildClick reads the clicked group's id
     * from this list by position.
     */
    private List<HomeModel> expandableListTitle;
    /**
     * Menu content from MenuModel.getData: each HomeModel group maps to the labels of its
     * children.
     */
    private HashMap<HomeModel, List<String>> expandableListDetail;
    /**
     * Application context, static so the static initNotificaciones and the Login lookups inside
     * request listeners can reach it; onCreate sets it before any request starts.
     */
    private static Context context;

    /**
     * Support fragment manager, static so the static initNotificaciones can open the notification
     * list from the bell; every FragmentChanger call in this activity passes it.
     */
    static private FragmentManager fm;

    private boolean x=true;

    /**
     * Login snapshot read once in onCreate; only the virtual-classroom menu mapping uses it, while
     * request builders ask Login again when their key arrives.
     */
    private LoginModel loginModel;

    private ImageView photo;
    /**
     * Toolbar bell view found in initMenu; static because the static initNotificaciones and
     * updateBell set its badge.
     */
    private static ImageBadgeView notificactions;
    /**
     * Last parsed notification reply, set in this activity only when a notification request
     * succeeds; updateBell reads and lowers its count.
     */
    public static Notifications notifications;

    private Login login;

    private TextView txtVersion;

    private TextView aTerminos;

    /**
     * Value encrypted as data5 in most requests. onCreate fills it, and sendPulseService,
     * sendJustificacion and sendClima refresh it first; it is static so the static notification
     * request can read it.
     */
    private static String data5 = "";

    /**
     * Only sign-out consults it, to decide whether it may go ahead.
     */
    private CheckConnection checker = new CheckConnection();

    /**
     * Text typed into the phone, email or code prompt, written by the confirm buttons of
     * checkPhone1 and checkPhone2 just before it is passed to the next step.
     */
    private String inputText = "";

    /**
     * Order matters: context and fm come first because the static notification request and the
     * listeners use them, initMenu runs before initNotificaciones because it finds the bell view a
     * notification reply writes to, and data5 is filled before the first requests because they all
     * encrypt it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        context = getApplicationContext();
        fm = getSupportFragmentManager();

        login = Login.getInstance(getApplication());
        loginModel = login.getLogin();

        initMenu();

        // When the first lookup yields an empty string, a second lookup builds the value from the
        // string array Wherebouts returns; the same two steps open each of the three send methods
        // below.
        data5 = Wherebouts.getData5(getApplicationContext(), this);
        if(data5.equals("")){
            String[] localization = Wherebouts.getStringData5(getApplicationContext());
            data5 = Wherebouts.getData5(getApplicationContext(), localization);
        }

        checkPhone();
        checkVersion();

        initNotificaciones();

        // Each push or pop of a fragment resends the phone, version and notification requests, so
        // the badge and any prompt are refreshed after navigation; passwordDialog keeps repeated
        // phone checks from stacking a second prompt.
        fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {

                checkPhone();
                checkVersion();

                initNotificaciones();
            }
        });

        // A launch intent carrying a non-empty credential extra opens the online payment screen
        // directly; with no extras, or a null or empty credential, the default start screen stays.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String credential = extras.getString("credential");
            if(credential != null && !credential.isEmpty())
                goToPay();
        }
    }

    /**
     * Uses the same PAGOLINEA tag as the first finance entry in the drawer menu.
     */
    public void goToPay(){
        FragmentChanger.changeFragment("PAGOLINEA", new PagoController(), fm);
    }

    private String passwordDialog = null;

    /**
     * Static so it runs with static state only: it reads context, data5 and fm and writes
     * notifications and the bell badge. Besides the usual three values it sends the app version
     * code as data10 and the campus as data11, by GET. Each call builds a new Dynamics and a new
     * request, so repeated calls from back presses and back-stack changes send repeated requests.
     */
    private static void initNotificaciones(){

        Dynamics dynamics = new Dynamics();

        dynamics.listener = new DynamicsListener() {
            @Override
            public void onReady(final String dKey) {
                // Login is asked again when the key arrives, so the values reflect the current
                // login rather than the loginModel snapshot.
                String numero_emplid = Login.getInstance(context).getLogin().getNumero_emplid();
                String institucion = Login.getInstance(context).getLogin().getMiInstitucion();
                // data1 joins employee id and institution with no separator, e.g. 12345 and XYZ
                // give 12345XYZ before encryption.
                String pn  = numero_emplid + institucion;
                String data4 ="android";
                // The same version code is also the threshold in checkVersion and is part of the
                // version value in the update link.
                String data10 = String.valueOf(BuildConfig.VERSION_CODE);
                String data11 = Login.getInstance(context).getLogin().getMiCampus();
                // All five values are encrypted with the same dKey; if any encryption throws, the
                // exception is printed and no request is sent.
                try {
                    pn = Crypto.AES_Encode(pn,dKey);
                    data4 = Crypto.AES_Encode(data4,dKey);
                    String dvdato5 = Crypto.AES_Encode(data5,dKey);
                    data10 = Crypto.AES_Encode(data10,dKey);
                    data11 = Crypto.AES_Encode(data11,dKey);

                    ReSTClient restClient = new ReSTClient("https://apps.campus.example/portal/webservicenew/webservicenotificaciones.php");
                    ReSTRequest request = new ReSTRequest(Request.Method.GET, "");
                    request.addHeader("Accept", "application/json");
                    request.addHeader("Content-Type", "application/json");
                    request.addParameter("data1", pn);
                    request.addParameter("data4", data4);
                    request.addParameter("data5", dvdato5);
                    request.addParameter("data10", data10);
                    request.addParameter("data11", data11);

                    // The reply is handled in the callback; nothing after execute waits for it.
                    restClient.execute(request, new ReSTCallback() {
                        @Override
                        public void onError(final ReSTResponse response) {

                        }

                        @Override
                        public void onSuccess(final ReSTResponse response) {
                            // The reply body becomes a Notifications object whose count goes on
                            // the badge and whose list feeds the screen opened from the bell.
                            notifications = Notifications.parseNotifications(JsonBuilder.stringToJson(response.body));
                            notificactions.setBadgeValue(notifications.getNoNotifications());
                            // The click handler reads the static notifications when tapped, so it
                            // opens the list from the most recently parsed reply; setting it again
                            // replaces the previous handler.
                            notificactions.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    FragmentChanger.changeFragmentToNotification(new NotificacionesController(notifications.getNotificationList()), fm);
                                }
                            });
                        }
                    });
                } catch (UnsupportedEncodingException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException e) {
                    e.printStackTrace();
                }
            }
        };

        // run is called only after listener is set, because the listener is what builds and sends
        // the request once dKey is available.
        dynamics.run();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first grant result is checked. A grant for request code 1 (ReferenciaController's
        // storage request) calls ReferenciaController.requestResult(); a denial does nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ReferenciaController.requestResult();
                }
                break;
        }
    }

    /**
     * Wires the toolbar, navigation graph and drawer, fills the expandable menu and attaches a
     * handler to each fixed drawer entry. It also finds the bell view, so it must run before any
     * notification reply arrives.
     */
    private void initMenu(){

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final DrawerLayout drawer = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.nav_view);
        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        mAppBarConfiguration = new AppBarConfiguration.Builder(
                R.id.nav_home)
                .setDrawerLayout(drawer)
                .build();
        // The NavController comes from nav_host_fragment; linking it to the action bar and to
        // NavigationView keeps the toolbar's Up button and the drawer selection in step with the
        // graph.
        final NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        NavigationUI.setupActionBarWithNavController(this, navController, mAppBarConfiguration);
        NavigationUI.setupWithNavController(navigationView, navController);

        // getSupportActionBar is non-null here because setSupportActionBar ran above; the title
        // text is hidden.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        expandableListView = (ExpandableListView) findViewById(R.id.expandableListMenu);
        expandableListDetail = MenuModel.getData(getApplicationContext());
        // Groups follow HashMap key order; the child handler switches on each group's id rather
        // than its position, so routing does not depend on that order.
        expandableListTitle = new ArrayList<>(expandableListDetail.keySet());

        expandableListAdapter = new MenuAdapter(this, expandableListTitle, expandableListDetail);

        expandableListView.setAdapter(expandableListAdapter);

        // ExpandableListView is a ListView, so this uses the plain overload and sizes the list to
        // its visible rows, all groups collapsed at first, so every row fits without the list
        // scrolling inside itself.
        setListViewHeight(expandableListView);

        expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Runs before the list toggles the group: a closed group is about to open and gets
                // the down arrow, an open one the forward arrow. Returning false lets
                // ExpandableListView do its own expand or collapse afterwards, which is why
                // setListViewHeight is told the clicked group and treats it as already toggled.
                ImageView itemArrow = v.findViewById(R.id.itemArrow);
                if(! parent.isGroupExpanded(groupPosition) ) itemArrow.setImageDrawable(getDrawable(R.drawable.ic_btn_down));
                else itemArrow.setImageDrawable(getDrawable(R.drawable.ic_btn_front));
                setListViewHeight(parent,groupPosition);
                return false;
            }
        });

        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {
                // Dispatch is by the group's HomeModel id, 1 to 5, and the child position; an id
                // or position with no case does nothing except close the drawer.
                switch(expandableListTitle.get(groupPosition).id){
                    case 1:

                        switch (childPosition) {
                            case 0:
                                FragmentChanger.changeFragment("CALIFICACIONES", new CalificacionesController(), fm);
                                break;
                            case 1:
                                FragmentChanger.changeFragment("HISTORIAL", new HistorialController(), fm);
                                break;
                            case 2:
                                FragmentChanger.changeFragment("HORARIO", new HorarioController(), fm);
                                break;
                            case 3:
                                // intent is declared in case 3; since a switch body is one scope,
                                // case 4 reuses the variable but has to assign it again.
                                Intent intent = new Intent(context, MiCredencialController.class);
                                startActivity(intent);
                                break;
                            case 4:
                                // Same activity as the entry above, started with goToPrint set to
                                // true.
                                intent = new Intent(context, MiCredencialController.class);
                                intent.putExtra("goToPrint", true);
                                startActivity(intent);
                                break;
                        }

                        break;
                    case 2://Finanzas y Pagos

                        switch (childPosition) {
                            case 0:
                                FragmentChanger.changeFragment("PAGOLINEA", new PagoController(), fm);
                                break;
                            case 1:
                                FragmentChanger.changeFragment("REFERENCIA", new ReferenciaController(), fm);
                                break;
                            case 2:
                                FragmentChanger.changeFragment("ESTADO", new EstadoController(), fm);
                                break;
                            case 3:
                                FragmentChanger.changeFragment("FACTURA", new FacturaController(), fm);
                                break;
                            case 4:
                                FragmentChanger.changeFragment("FECHAS", new FechasController(), fm);
                                break;
                        }

                        break;
                    case 3://Aula Virtual

                        // MenuModel lists the vocational test at 1 only for CALBEVAN; otherwise absences sit there.
                        switch (childPosition + (childPosition > 0 && !loginModel.getMiInstitucion().equals("CALBEVAN") ? 1 : 0)){
                            // With the mapping above, child 0 is case 0 for every institution;
                            // child 1 is case 1 for the institution compared above and case 2 for
                            // all others.
                            case 0:

                                // The pulse request is sent first and its reply is not waited for.
                                // If the learning app's package is installed, its launch intent
                                // opens it; otherwise the store's market: link is tried and, when
                                // no activity handles that, the web store page.
                                sendPulseService();
                                PackageManager manager = getPackageManager();
                                Intent brightspaceIntent = manager.getLaunchIntentForPackage("com.d2l.brightspace.student.android");
                                if(brightspaceIntent != null) {
                                    startActivity(brightspaceIntent);
                                }
                                else{
                                    final String appPackageName = "com.d2l.brightspace.student.android";
                                    try {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                    } catch (ActivityNotFoundException anfe) {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                    }
                                }
                                break;
                            case 1:
                                FragmentChanger.changeFragment("TESTV", new TestController(), fm);
                                break;
                            case 2:
                                // The absence notice is sent first, then the absence screen opens
                                // without waiting for its reply.
                                sendJustificacion();
                                FragmentChanger.changeFragment("ABSENCE", new AbsenceController(), fm);
                                break;
                        }

                        break;
                    case 4://Servicios

                        switch (childPosition) {
                            case 0:
                                FragmentChanger.changeFragment("CONSULTAM", new ConsultaController(), fm);
                                break;
                            case 1:
                                FragmentChanger.changeFragment("PAGOFACTURACION", new ServiciosFinancierosController(), fm);
                                break;
                            case 2:
                                FragmentChanger.changeFragment("DATOSESCOLARES", new ServiciosEscolaresController(), fm);
                                break;
                            case 3:
                                FragmentChanger.changeFragment("CONTRASEÑAS", new ServiciosTiController(), fm);
                                break;
                        }

                        break;
                    case 5://Wi-Fi

                        switch (childPosition) {
                            case 0:
                                FragmentChanger.changeFragment("REGISTRARMEW", new RegistraWifiController(), fm);
                                break;
                            case 1:
                                FragmentChanger.changeFragment("DATOSW", new AccessoWifiController(), fm);
                                break;
                        }
                        break;
                }
                // Every child click ends here and closes the drawer; returning false leaves the
                // list's own click handling in place.
                drawer.closeDrawer(Gravity.START);
                return false;
            }
        });

        // Each fixed drawer entry below opens its fragment under its own tag and then closes the
        // drawer.
        View contactanos = findViewById(R.id.contactanosView);
        contactanos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentChanger.changeFragment("CONTACTANOS", new ContactoController(), fm);
                drawer.closeDrawer(Gravity.START);
            }
        });

        View perfil = findViewById(R.id.miPerfil);
        perfil.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentChanger.changeFragment("PERFIL", new MiPerfilController(), fm);
                drawer.closeDrawer(Gravity.START);
            }
        });

        View bolsa = findViewById(R.id.bolsaView);
        bolsa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentChanger.changeFragment("BOLSA", new BolsaController(), fm);
                drawer.closeDrawer(Gravity.START);
            }
        });

        View actividades = findViewById(R.id.actividadesView);
        actividades.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentChanger.changeFragment("ACTIVIDADES", new ActividadesController(), fm);
                drawer.closeDrawer(Gravity.START);
            }
        });

        View clima = findViewById(R.id.class_evaluation_View);
        clima.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The class-evaluation notice is sent before the list opens; its reply is not
                // read.
                sendClima();
                FragmentChanger.changeFragment("CLIMA", new ClassEvaluationListController(), fm);
                drawer.closeDrawer(Gravity.START);
            }
        });

        // The bell found here becomes the static notificactions that notification replies and
        // updateBell update.
        photo = (ImageView)findViewById(R.id.barPhoto);
        notificactions = (ImageBadgeView)findViewById(R.id.notiBell);

        Button btn_signOut = (Button)findViewById(R.id.btn_signOut);
        btn_signOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sign-out needs a connection; offline, the user stays signed in and sees a toast.
                // For the institution compared below only the local login is closed; every other
                // institution also disconnects through AuthenticationManager first.
                if(checker.getConection(getApplicationContext())){
                    if(Login.getInstance(getApplicationContext()).getLogin().getMiInstitucion().equals("CALBEVAN"))
                        login.closeLogin();
                    else{
                        AuthenticationManager.getInstance(MainActivity.this).disconnect();
                        login.closeLogin();
                    }
                    // LoginController starts and this activity finishes, so Back cannot return to
                    // the signed-in screen.
                    Intent intent = new Intent(getApplicationContext(), LoginController.class);
                    startActivity(intent);
                    finish();
                }else{
                    Toast.makeText(getApplicationContext(), "Error al cerrar sesión", Toast.LENGTH_LONG).show();
                }
            }
        });

        aTerminos = (TextView) findViewById(R.id.aTerminos);
        aTerminos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentChanger.changeFragment("TERMINOS", new TerminosController(), fm);
                drawer.closeDrawer(Gravity.START);
            }
        });

        txtVersion = (TextView)findViewById(R.id.txtVersion);
        // The label is fixed text, set apart from BuildConfig.VERSION_CODE, which the version and
        // notification requests use.
        txtVersion.setText("Version 8.5.0");

    }
    /**
     * Static helper: hides the soft keyboard for the window that holds view, with no flags, so
     * view should be attached to the window showing the keyboard.
     */
    public static void hideKeyboard(Context context, View view) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Refreshes data5, then sends a GET with the encrypted data1, data4 and data5 to its endpoint;
     * the reply is not read. It is called just before the external learning app is opened.
     */
    private void sendPulseService(){

        data5 = Wherebouts.getData5(getApplicationContext(), this);
        if(data5.equals("")){
            String[] localization = Wherebouts.getStringData5(getApplicationContext());
            data5 = Wherebouts.getData5(getApplicationContext(), localization);
        }

        Dynamics dynamics = new Dynamics();

        dynamics.listener = new DynamicsListener() {
            @Override
            public void onReady(final String dKey) {

                String numero_emplid = Login.getInstance(getApplicationContext()).getLogin().getNumero_emplid();
                String data4 = "android";
                String institucion = Login.getInstance(getApplicationContext()).getLogin().getMiInstitucion();
                String pn  = numero_emplid + institucion;
                try {
                    pn = Crypto.AES_Encode(pn,dKey);
                    data4 = Crypto.AES_Encode(data4,dKey);
                    String dvdato5 = Crypto.AES_Encode(data5,dKey);

                    ReSTClient restClient = new ReSTClient("https://apps.campus.example/portal/webservicenew/webservicebright.php");
                    ReSTRequest request = new ReSTRequest(Request.Method.GET, "");
                    request.addHeader("Accept", "application/json");
                    request.addHeader("Content-Type", "application/json");
                    request.addParameter("data1", pn);
                    request.addParameter("data4", data4);
                    request.addParameter("data5", dvdato5);

                    restClient.execute(request, new ReSTCallback() {
                        @Override
                        public void onError(final ReSTResponse response) {

                        }

                        @Override
                        public void onSuccess(final ReSTResponse response) {
                        }
                    });
                } catch (UnsupportedEncodingException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException e) {
                    e.printStackTrace();
                }
            }
        };

        dynamics.run();
    }

    /**
     * Same steps as sendPulseService against its own endpoint; called just before the absence
     * screen opens.
     */
    private void sendJustificacion(){
        data5 = Wherebouts.getData5(getApplicationContext(), this);
        if(data5.equals("")){
            String[] localization = Wherebouts.getStringData5(getApplicationContext());
            data5 = Wherebouts.getData5(getApplicationContext(), localization);
        }

        Dynamics dynamics = new Dynamics();

        dynamics.listener = new DynamicsListener() {
            @Override
            public void onReady(final String dKey) {

                String numero_emplid = Login.getInstance(getApplicationContext()).getLogin().getNumero_emplid();
                String data4 = "android";
                String institucion = Login.getInstance(getApplicationContext()).getLogin().getMiInstitucion();
                String pn  = numero_emplid + institucion;
                try {
                    pn = Crypto.AES_Encode(pn,dKey);
                    data4 = Crypto.AES_Encode(data4,dKey);
                    String dvdato5 = Crypto.AES_Encode(data5,dKey);

                    ReSTClient restClient = new ReSTClient("https://apps.campus.example/portal/webservicenew/webservicejustificacion.php");
                    ReSTRequest request = new ReSTRequest(Request.Method.GET, "");
                    request.addHeader("Accept", "application/json");
                    request.addHeader("Content-Type", "application/json");
                    request.addParameter("data1", pn);
                    request.addParameter("data4", data4);
                    request.addParameter("data5", dvdato5);

                    restClient.execute(request, new ReSTCallback() {
                        @Override
                        public void onError(final ReSTResponse response) {

                        }

                        @Override
                        public void onSuccess(final ReSTResponse response) {
                        }
                    });
                } catch (UnsupportedEncodingException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException e) {
                    e.printStackTrace();
                }
            }
        };

        dynamics.run();
    }

    /**
     * Same steps as sendPulseService against its own endpoint; called just before the
     * class-evaluation list opens.
     */
    private void sendClima(){
        data5 = Wherebouts.getData5(getApplicationContext(), this);
        if(data5.equals("")){
            String[] localization = Wherebouts.getStringData5(getApplicationContext());
            data5 = Wherebouts.getData5(getApplicationContext(), localization);
        }

        Dynamics dynamics = new Dynamics();

        dynamics.listener = new DynamicsListener() {
            @Override
            public void onReady(final String dKey) {

                String numero_emplid = Login.getInstance(getApplicationContext()).getLogin().getNumero_emplid();
                String data4 = "android";
                String institucion = Login.getInstance(getApplicationContext()).getLogin().getMiInstitucion();
                String pn  = numero_emplid + institucion;
                try {
                    pn = Crypto.AES_Encode(pn,dKey);
                    data4 = Crypto.AES_Encode(data4,dKey);
                    String dvdato5 = Crypto.AES_Encode(data5,dKey);

                    ReSTClient restClient = new ReSTClient("https://apps.campus.example/portal/webservicenew/webserviceclima.php");
                    ReSTRequest request = new ReSTRequest(Request.Method.GET, "");
                    request.addHeader("Accept", "application/json");
                    request.addHeader("Content-Type", "application/json");
                    request.addParameter("data1", pn);
                    request.addParameter("data4", data4);
                    request.addParameter("data5", dvdato5);

                    restClient.execute(request, new ReSTCallback() {
                        @Override
                        public void onError(final ReSTResponse response) {

                        }

                        @Override
                        public void onSuccess(final ReSTResponse response) {
                        }
                    });
                } catch (UnsupportedEncodingException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException e) {
                    e.printStackTrace();
                }
            }
        };

        dynamics.run();
    }

    /**
     * Fixes the list height to the sum of its row heights plus one divider between each pair of
     * rows. For example three 48 px rows and a 2 px divider give 3 × 48 + 2 × 2 = 148 px.
     * getLayoutParams needs the list to sit in a layout already, as it does after setContentView.
     */
    private void setListViewHeight(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        int totalHeight=0;
        for(int i=0;i<listAdapter.getCount();i++){
            // Each row is built afresh through getView with no recycled view and measured with
            // unspecified width and height, which is what measure(0, 0) requests.
            View listItem = listAdapter.getView(i,null,listView);
            listItem.measure(0,0);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height=totalHeight+(listView.getDividerHeight()*(listAdapter.getCount()-1));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /**
     * Predicts the height the list will have after a click that is about to toggle group, then
     * fixes the list to it. Every group row is counted; child rows are counted for groups that
     * stay open and for the clicked group if it was closed.
     */
    private void setListViewHeight(ExpandableListView listView,
                                   int group) {
        ExpandableListAdapter listAdapter = listView.getExpandableListAdapter();
        int totalHeight = 0;
        // Rows are measured at the list's current width exactly, so wrapped text is measured as it
        // will be drawn, with an unspecified height.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(),View.MeasureSpec.EXACTLY);
        for (int i = 0; i < listAdapter.getGroupCount(); i++) {
            View groupItem = listAdapter.getGroupView(i, false, null, listView);
            groupItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);

            totalHeight += groupItem.getMeasuredHeight();

            // Count the children of groups that will be expanded after this click
            if (((listView.isGroupExpanded(i)) && (i != group))
                    || ((!listView.isGroupExpanded(i)) && (i == group))
            ) {
                for (int j = 0; j < listAdapter.getChildrenCount(i); j++) {
                    View listItem = listAdapter.getChildView(i, j, false, null,listView);
                    listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);

                    // Each child row adds 3 px on top of its measured height. Example: five 60 px
                    // groups, the clicked group closed with four 40 px children, 2 px dividers: 5
                    // × 60 + 4 × (40 + 3) + 2 × 4 = 300 + 172 + 8 = 480 px.
                    totalHeight += listItem.getMeasuredHeight()+3;

                }
            }
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        int height = totalHeight
                + (listView.getDividerHeight() * (listAdapter.getGroupCount() - 1));
        // A total under 10 px becomes 200 px; with no groups, for instance, the total is 0 minus
        // one divider height, which is under 10.
        if (height < 10)
            height = 200;
        params.height = height;
        listView.setLayoutParams(params);
        listView.requestLayout();

    }

    /**
     * Rechecks the version each time the activity becomes visible, so an update prompt can appear
     * after returning from another app, on top of the checks from onCreate and back-stack changes.
     */
    @Override
    protected void onStart() {
        super.onStart();
        checkVersion();
    }

    /**
     * NavigationUI handles Up first, opening the drawer at the top-level destination; only when it
     * does nothing does the default Up run.
     */
    @Override
    public boolean onSupportNavigateUp() {
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        return NavigationUI.navigateUp(navController, mAppBarConfiguration)
                || super.onSupportNavigateUp();
    }

    /**
     * Refreshes the notification count on each back press. With an empty back stack the default
     * behaviour runs and can close the activity. Otherwise, when the fragment found under the
     * TOEVALUATE tag is an EvaluateClassController, Back shows its message and pops nothing; in
     * every other case the top entry is popped. With no such fragment, findFragmentByTag gives
     * null and instanceof is false.
     */
    @Override
    public void onBackPressed() {

        initNotificaciones();

        x=true;

        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            super.onBackPressed();
        }
        else{
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("TOEVALUATE");

            if(fragment instanceof EvaluateClassController){
                EvaluateClassController.showImportantMessage(this,getSupportFragmentManager());
            }
            else {
                getSupportFragmentManager().popBackStack();
            }

        }
    }

    /**
     * Lowers the stored count by one and shows it on the bell. It needs notifications and
     * notificactions set, so a notification reply must have arrived after initMenu ran.
     */
    public static void updateBell(){
        int currentValue = notifications.getNoNotifications();
        notifications.setNoNotifications(currentValue-1);

        notificactions.setBadgeValue(notifications.getNoNotifications());
    }


    /**
     * Sends a POST with the usual three encrypted values; the reply carries version_codigo
     * encrypted with the same dKey. When the decrypted number exceeds BuildConfig.VERSION_CODE, a
     * dialog that cannot be cancelled shows the server's title and message with an update button.
     */
    public void checkVersion(){

        Dynamics dynamics = new Dynamics();

        dynamics.listener = new DynamicsListener() {
            @Override
            public void onReady(final String dKey) {

                String numero_emplid = Login.getInstance(context).getLogin().getNumero_emplid();
                String institucion = Login.getInstance(context).getLogin().getMiInstitucion();
                String pn  = numero_emplid + institucion;
                String data4 ="android";
                try {
                    pn = Crypto.AES_Encode(pn,dKey);
                    data4 = Crypto.AES_Encode(data4,dKey);
                    String dvdato5 = Crypto.AES_Encode(data5,dKey);

                    ReSTClient restClient = new ReSTClient("https://apps.campus.example/portal/webservicenew/webserviceversiones.php");
                    ReSTRequest request = new ReSTRequest(Request.Method.POST, "");
                    request.addHeader("Accept", "application/json");
                    request.addHeader("Content-Type", "application/json");
                    request.addParameter("data1", pn);
                    request.addParameter("data4", data4);
                    request.addParameter("data5", dvdato5);

                    restClient.execute(request, new ReSTCallback() {
                        @Override
                        public void onError(final ReSTResponse response) {

                        }

                        @Override
                        public void onSuccess(final ReSTResponse response) {
                            String vcodigo ="";
                            String titulo ="";
                            String mensaje ="";

                            try {
                                JSONObject message = null;
                                message = JsonBuilder.stringToJson(response.body);

                                String dvvcodigo = message.optString("version_codigo");

                                // version_codigo is decrypted with the dKey of this request before
                                // it is compared.
                                vcodigo = Crypto.AES_Decode(dvvcodigo, dKey);
                                // Offer an update when the server reports a newer version code
                                if(Integer.parseInt(vcodigo)>BuildConfig.VERSION_CODE) {
                                    // For example, if version_codigo decrypts to 86 and
                                    // VERSION_CODE is 85, 86 > 85 and the dialog appears; an equal
                                    // or lower code shows nothing.
                                    titulo = message.optString("titulo");
                                    mensaje = message.optString("mensaje");
                                    new SimpleDialog.Builder(MainActivity.this)
                                            .setTitle(titulo)
                                            .setContent(mensaje, 3)
                                            .setBtnConfirmTextColor("#FF9C00")
                                            .setBtnConfirmText("Actualizar aplicación")
                                            .onConfirm(
                                                new SimpleDialog.BtnCallback() {
                                                    @Override
                                                    public void onClick(SimpleDialog dialog, SimpleDialog.BtnAction type) {
                                                        // The update link adds three URL-encoded values
                                                        // encrypted with the dKey captured by this listener
                                                        // to the redirect endpoint: the platform text as
                                                        // urldirecto, employee id plus institution as data1,
                                                        // and the fixed text android850 as version.
                                                        Uri uri = null;
                                                        try {
                                                            uri = Uri.parse("https://apps.campus.example/portal/webservicenew/" +
                                                                    "redirect.php?urldirecto="+
                                                                    URLEncoder.encode(Crypto.AES_Encode("android", dKey)) +
                                                                            "&data1=" + URLEncoder.encode(Crypto.AES_Encode(Login.getInstance(getApplicationContext()).getLogin().getNumero_emplid()+
                                                                            Login.getInstance(getApplicationContext()).getLogin().getMiInstitucion()
                                                                            , dKey)) +
                                                                            "&version="+ URLEncoder.encode(Crypto.AES_Encode("android850", dKey)));

                                                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                                            startActivity(intent);
                                                        } catch (UnsupportedEncodingException | NoSuchAlgorithmException
                                                                | NoSuchPaddingException | InvalidKeyException |InvalidAlgorithmParameterException
                                                                | IllegalBlockSizeException | BadPaddingException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }
                                            )
                                            .setCancelable(false)
                                            .show();
                                }
                            } catch (UnsupportedEncodingException | NoSuchAlgorithmException
                                    | NoSuchPaddingException | InvalidKeyException |InvalidAlgorithmParameterException
                                    | IllegalBlockSizeException | BadPaddingException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (UnsupportedEncodingException | NoSuchAlgorithmException |
                        NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException |
                        IllegalBlockSizeException | BadPaddingException e) {
                    e.printStackTrace();
                }
            }
        };

        dynamics.run();


    }

    /**
     * Each time the activity stops, including when the credential screen or another app comes to
     * the front, sends a GET carrying only the encrypted employee id plus institution as data1;
     * the reply is not read.
     */
    @Override
    public void onStop() {
        super.onStop();

        Dynamics dynamics = new Dynamics();

        dynamics.listener = new DynamicsListener() {
            @Override
            public void onReady(final String dKey) {
                String numero_emplid = Login.getInstance(getApplicationContext()).getLogin().getNumero_emplid();
                String institucion = Login.getInstance(getApplicationContext()).getLogin().getMiInstitucion();
                String pn  = numero_emplid + institucion;
                try {
                    pn = Crypto.AES_Encode(pn,dKey);

                    ReSTClient restClient = new ReSTClient("https://apps.campus.example/portal/webservicenew/webserviceficha_referenciadelete.php");
                    ReSTRequest request = new ReSTRequest(Request.Method.GET, "");
                    request.addHeader("Accept", "application/json");
                    request.addHeader("Content-Type", "application/json");
                    request.addParameter("data1", pn);

                    restClient.execute(request, new ReSTCallback() {
                        @Override
                        public void onError(final ReSTResponse response) {
                        }

                        @Override
                        public void onSuccess(final ReSTResponse response) {
                        }
                    });
                } catch (UnsupportedEncodingException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException e) {
                    e.printStackTrace();
                }
            }
        };

        dynamics.run();
    }

    /**
     * First step of the contact check. The POST reply holds telefono, id_registro_telefono and
     * actualiza encrypted with dKey, and correo_confirmado as plain text; only the first three are
     * decrypted.
     */
    public void checkPhone(){

        Dynamics dynamics = new Dynamics();

        dynamics.listener = new DynamicsListener() {
            @Override
            public void onReady(final String dKey) {

                String numero_emplid = Login.getInstance(context).getLogin().getNumero_emplid();
                String institucion = Login.getInstance(context).getLogin().getMiInstitucion();
                String pn  = numero_emplid + institucion;
                String data4 ="android";
                try {
                    pn = Crypto.AES_Encode(pn,dKey);
                    data4 = Crypto.AES_Encode(data4,dKey);
                    String dvdato5 = Crypto.AES_Encode(data5,dKey);

                    ReSTClient restClient = new ReSTClient("https://apps.campus.example/portal/webservicenew/webservicephone.php");
                    ReSTRequest request = new ReSTRequest(Request.Method.POST, "");
                    request.addHeader("Accept", "application/json");
                    request.addHeader("Content-Type", "application/json");
                    request.addParameter("data1", pn);
                    request.addParameter("data4", data4);
                    request.addParameter("data5", dvdato5);

                    restClient.execute(request, new ReSTCallback() {
                        @Override
                        public void onError(final ReSTResponse response) {
                        }

                        @Override
                        public void onSuccess(final ReSTResponse response) {

                            JSONObject message = null;
                            String telefono ="";
                        String id_registro_telefono ="";
                        String actualiza ="";
                        String correo_confirmado ="";

                        try {
                            message = JsonBuilder.stringToJson(response.body);

                            telefono = message.optString("telefono");
                            id_registro_telefono = message.optString("id_registro_telefono");
                            actualiza = message.optString("actualiza");
                            correo_confirmado = message.optString("correo_confirmado");

                            telefono = Crypto.AES_Decode(telefono, dKey);
                            String dvid_registro_telefono = Crypto.AES_Decode(id_registro_telefono, dKey);
                            String dvActualiza = Crypto.AES_Decode(actualiza, dKey);
                            // A prompt is needed in two cases: a stored phone shorter than 10
                            // characters with actualiza t, or one of at least 10 characters with
                            // correo_confirmado n and actualiza c. E.g. a 7-character phone with t
                            // asks for a phone, a 10-character phone with n and c asks for an
                            // email, and a 10-character phone with t asks nothing.
                            if((telefono.length()<10&&dvActualiza.equalsIgnoreCase("t")) || (telefono.length()>=10&& correo_confirmado.equalsIgnoreCase("n") && dvActualiza.equalsIgnoreCase("c"))){
                                final String titulo = message.optString("titulo");
                                final String mensaje = message.optString("mensaje");
                                final String boton = message.optString("boton");
                                // A non-null passwordDialog means a prompt is pending, so the
                                // repeated calls from back-stack changes do not stack a second
                                // dialog. It is reset when the confirm button is pressed, or on
                                // the "c" path when the email entry is answered or its request
                                // fails.
                                if(passwordDialog==null) {
                                    passwordDialog = "1";
                                    // The email path goes straight to checkPhone1; the phone path
                                    // first shows the server's title, message and button text in a
                                    // dialog that cannot be cancelled, and its button starts
                                    // checkPhone1.
                                    if(dvActualiza.equalsIgnoreCase("c")){
                                        checkPhone1(dvActualiza, dvid_registro_telefono);
                                    }
                                    else{
                                        new SimpleDialog.Builder(MainActivity.this)
                                                .setTitle(titulo)
                                                .setContent(mensaje, 3)
                                                .setBtnConfirmTextColor("#FF9C00")
                                                .setBtnConfirmText(boton)
                                                .onConfirm(
                                                        new SimpleDialog.BtnCallback() {
                                                            @Override
                                                            public void onClick(SimpleDialog dialog, SimpleDialog.BtnAction type) {
                                                                dialog.dismiss();
                                                                checkPhone1(dvActualiza, dvid_registro_telefono);
                                                                passwordDialog=null;
                                                            }
                                                        }
                                                )
                                                .setCancelable(false)
                                                .show();
                                    }
                                }
                            }

                        } catch (UnsupportedEncodingException | NoSuchAlgorithmException
                                | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException
                                | IllegalBlockSizeException | BadPaddingException e) {
                            e.printStackTrace();
                        }
                        }
                    });
                } catch (UnsupportedEncodingException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException e) {
                    e.printStackTrace();
                }
            }
        };

        dynamics.run();
    }

    /**
     * Fetches the entry prompt and shows it. data1 joins employee id, institution, actualiza and
     * registration id with |, e.g. 12345|XYZ|t|77, before encryption. The reply gives the dialog
     * texts and a registration id, decrypted and passed to checkPhone1a so later steps use the id
     * from this reply.
     */
    public void checkPhone1(final String dvActualiza, final String dvid_registro_telefono){

        Dynamics dynamics = new Dynamics();

        dynamics.listener = new DynamicsListener() {
            @Override
            public void onReady(final String dKey) {

                String numero_emplid = Login.getInstance(context).getLogin().getNumero_emplid();
                String institucion = Login.getInstance(context).getLogin().getMiInstitucion();
                String pn  = numero_emplid + "|"+ institucion + "|" + dvActualiza + "|" + dvid_registro_telefono;
                String data4 ="android";
                try {
                    pn = Crypto.AES_Encode(pn,dKey);
                    data4 = Crypto.AES_Encode(data4,dKey);
                    String dvdato5 = Crypto.AES_Encode(data5,dKey);

                    ReSTClient restClient = new ReSTClient("https://apps.campus.example/portal/webservicenew/webservicephone1.php");
                    ReSTRequest request = new ReSTRequest(Request.Method.POST, "");
                    request.addHeader("Accept", "application/json");
                    request.addHeader("Content-Type", "application/json");
                    request.addParameter("data1", pn);
                    request.addParameter("data4", data4);
                    request.addParameter("data5", dvdato5);

                    restClient.execute(request, new ReSTCallback() {
                        @Override
                        public void onError(final ReSTResponse response) {
                            passwordDialog=null;
                        }

                        @Override
                        public void onSuccess(final ReSTResponse response) {

                            JSONObject message = null;

                            try {
                                message = JsonBuilder.stringToJson(response.body);

                                final String titulo = message.optString("titulo");
                                final String mensaje = message.optString("mensaje");
                                String boton = message.optString("boton");
                                String id_registro_telefono = message.optString("id_registro_telefono");
                                String correo = message.optString("correo");

                                final String finalDvid_registro_telefono = Crypto.AES_Decode(id_registro_telefono, dKey);
                                correo = Crypto.AES_Decode(correo, dKey);

                                // The input is built before the dialog so the button and text
                                // listeners below can read it.
                                final EditText input = new EditText(MainActivity.this);
                                android.app.AlertDialog.Builder builder1 = new android.app.AlertDialog.Builder(MainActivity.this);
                                builder1.setTitle(titulo);
                                builder1.setMessage(mensaje);
                                // Phone keyboard for actualiza t; email-address text for any other
                                // value.
                                if(dvActualiza.equalsIgnoreCase("t")){
                                    input.setInputType(InputType.TYPE_CLASS_PHONE);
                                }
                                else{
                                    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
                                }

                                builder1.setView(input);


                                // Back and touches outside do not close it, so the prompt ends
                                // only through its button.
                                builder1.setCancelable(false);

                                builder1.setPositiveButton(
                                        boton,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The text is passed on as typed; only the enable
                                                // check below trims it.
                                                inputText = input.getText().toString();

                                                checkPhone1a(inputText, dvActualiza, finalDvid_registro_telefono);
                                                passwordDialog=null;

                                            }
                                        });

                                AlertDialog alert11 = builder1.create();
                                // A dialog's buttons exist only once it is shown, so disabling
                                // confirm and attaching the watcher happen in onShow. Confirm
                                // stays disabled until the input passes the check for the mode;
                                // values other than t and c get no watcher.
                                alert11.setOnShowListener(new DialogInterface.OnShowListener() {
                                    @Override
                                    public void onShow(DialogInterface dialog) {
                                ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                                if (dvActualiza.equalsIgnoreCase("t")) {

                                        input.addTextChangedListener(new TextWatcher() {
                                            @Override
                                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                            }

                                            @Override
                                            public void onTextChanged(CharSequence s, int start, int before, int count) {

                                            }

                                            @Override
                                            public void afterTextChanged(Editable s) {
                                                boolean buttonEnable = false;

                                                // Length counts trimmed characters, e.g. 5512345678
                                                // (10) enables confirm and 551234567 (9) keeps it
                                                // off.
                                                String txt = input.getText().toString().trim();
                                                // a phone number needs at least 10 digits
                                                if (txt.length() > 9) {
                                                    buttonEnable = true;
                                                }
                                                // now set the button
                                                ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(buttonEnable);
                                            }
                                        });



                                } else if (dvActualiza.equalsIgnoreCase("c")) {


                                        input.addTextChangedListener(new TextWatcher() {
                                            @Override
                                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                            }

                                            @Override
                                            public void onTextChanged(CharSequence s, int start, int before, int count) {

                                            }

                                            @Override
                                            public void afterTextChanged(Editable s) {
                                                String emailAddressInput = input.getText().toString().trim();
                                                if (emailAddressInput.matches("[a-zA-Z0-9._-]+@[a-z0-9-]+(\\.[a-z0-9-]+)+")) {
                                                    ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                                                } else if (emailAddressInput.matches("[a-zA-Z0-9._-]+@[a-z]+\\.+[a-z]+")) {
                                                    ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                                                } else {
                                                    ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                                                }
                                            }
                                        });
                                }

                                    }});


                                alert11.show();

                            } catch (UnsupportedEncodingException | NoSuchAlgorithmException
                                    | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException
                                    | IllegalBlockSizeException | BadPaddingException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (UnsupportedEncodingException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException e) {
                    e.printStackTrace();
                }
            }
        };

        dynamics.run();
    }

    /**
     * Sends the typed phone or email: data1 joins employee id, institution, actualiza,
     * registration id and the typed value with |, e.g. 12345|XYZ|t|77|5512345678. The reply fills
     * a two-button dialog and gives a registration id, decrypted, plus token_universal and
     * validacion_dato, both used as received.
     */
    public void checkPhone1a(final String telefonoImputado, final String dvActualiza, final String dvid_registro_telefono){

        Dynamics dynamics = new Dynamics();

        dynamics.listener = new DynamicsListener() {
            @Override
            public void onReady(final String dKey) {

                String numero_emplid = Login.getInstance(context).getLogin().getNumero_emplid();
                String institucion = Login.getInstance(context).getLogin().getMiInstitucion();
                String pn  = numero_emplid + "|"+ institucion + "|" + dvActualiza + "|" + dvid_registro_telefono + "|" + telefonoImputado;
                String data4 ="android";
                try {
                    pn = Crypto.AES_Encode(pn,dKey);
                    data4 = Crypto.AES_Encode(data4,dKey);
                    String dvdato5 = Crypto.AES_Encode(data5,dKey);

                    ReSTClient restClient = new ReSTClient("https://apps.campus.example/portal/webservicenew/webservicephone1a.php");
                    ReSTRequest request = new ReSTRequest(Request.Method.POST, "");
                    request.addHeader("Accept", "application/json");
                    request.addHeader("Content-Type", "application/json");
                    request.addParameter("data1", pn);
                    request.addParameter("data4", data4);
                    request.addParameter("data5", dvdato5);

                    restClient.execute(request, new ReSTCallback() {
                        @Override
                        public void onError(final ReSTResponse response) {
                            String Mensaje = response.toString();
                        }

                        @Override
                        public void onSuccess(final ReSTResponse response) {

                            JSONObject respuesta = null;

                            try {
                                respuesta = JsonBuilder.stringToJson(response.body);

                                final String titulo = respuesta.optString("titulo");
                                final String mensaje = respuesta.optString("mensaje");
                                String boton = respuesta.optString("boton");
                                String boton1 = respuesta.optString("boton1");
                                String id_registro_telefono = respuesta.optString("id_registro_telefono");
                                final String token_universal = respuesta.optString("token_universal");
                                final String validacion_dato = respuesta.optString("validacion_dato");

                                final String finalDvid_registro_telefono = Crypto.AES_Decode(id_registro_telefono, dKey);

                                AlertDialog.Builder builder1 = new AlertDialog.Builder(MainActivity.this);
                                builder1.setTitle(titulo);
                                builder1.setMessage(mensaje);

                                builder1.setPositiveButton(
                                        boton,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                        // With validacion_dato Y, confirm moves on to code entry
                                        // with the server's token; otherwise it, like the other
                                        // button, returns to checkPhone1 to enter the value again.
                                        if(validacion_dato.equalsIgnoreCase("Y")) {
                                            checkPhone2(telefonoImputado, dvActualiza, finalDvid_registro_telefono, token_universal);
                                        }
                                        else{
                                            checkPhone1(dvActualiza, finalDvid_registro_telefono);
                                        }

                                            }
                                        });


                                builder1.setNegativeButton(
                                        boton1,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                        checkPhone1(dvActualiza, finalDvid_registro_telefono);
                                            }
                                        });

                                AlertDialog alert11 = builder1.create();
                                alert11.setOnShowListener(new DialogInterface.OnShowListener() {
                                    @Override
                                    public void onShow(DialogInterface dialog) {
                                        ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
                                        // The retry button starts disabled and only the timer's
                                        // onFinish enables it. With Y, confirm is usable at once
                                        // and the wait is 30 s; otherwise confirm stays disabled
                                        // and after 10 s only retry becomes available.
                                        long duration;
                                        if (validacion_dato.equalsIgnoreCase("Y")) {
                                            duration = 30000;
                                        } else {
                                            ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                                            duration = 10000;
                                        }
                                        // Ticks every second, appending five spaces and the whole
                                        // seconds left to the message, e.g. 12 400 ms left shows
                                        // the message followed by 12; onFinish restores the plain
                                        // message.
                                        CountDownTimer timer = new CountDownTimer(duration, 1000) {
                                            @Override
                                            public void onTick(long millisUntilFinished) {
                                                ((AlertDialog)dialog).setMessage(mensaje + "     " + millisUntilFinished / 1000);
                                            }

                                            @Override
                                            public void onFinish() {
                                                ((AlertDialog)dialog).setMessage(mensaje);
                                                ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
                                            }
                                        }.start();
                                    }
                                });

                                alert11.show();

                            } catch (UnsupportedEncodingException | NoSuchAlgorithmException
                                    | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException
                                    | IllegalBlockSizeException | BadPaddingException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (UnsupportedEncodingException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException e) {
                    e.printStackTrace();
                }
            }
        };

        dynamics.run();
    }

    /**
     * Shows the code-entry dialog. data1 joins employee id, institution, actualiza, token, typed
     * value and registration id with |, an order different from checkPhone1a, where the typed
     * value comes last. The reply's registration id is decrypted and passed on.
     */
    public void checkPhone2(final String telefonoImputado, final String dvActualiza, final String dvid_registro_telefono, final String token_universal){

        Dynamics dynamics = new Dynamics();

        dynamics.listener = new DynamicsListener() {
            @Override
            public void onReady(final String dKey) {

                String numero_emplid = Login.getInstance(context).getLogin().getNumero_emplid();
                String institucion = Login.getInstance(context).getLogin().getMiInstitucion();
                String pn  = numero_emplid + "|"+ institucion + "|" + dvActualiza + "|" + token_universal + "|" + telefonoImputado + "|" + dvid_registro_telefono;
                String data4 ="android";
                try {
                    pn = Crypto.AES_Encode(pn,dKey);
                    data4 = Crypto.AES_Encode(data4,dKey);
                    String dvdato5 = Crypto.AES_Encode(data5,dKey);

                    ReSTClient restClient = new ReSTClient("https://apps.campus.example/portal/webservicenew/webservicephone2.php");
                    ReSTRequest request = new ReSTRequest(Request.Method.POST, "");
                    request.addHeader("Accept", "application/json");
                    request.addHeader("Content-Type", "application/json");
                    request.addParameter("data1", pn);
                    request.addParameter("data4", data4);
                    request.addParameter("data5", dvdato5);

                    restClient.execute(request, new ReSTCallback() {
                        @Override
                        public void onError(final ReSTResponse response) {
                        }

                        @Override
                        public void onSuccess(final ReSTResponse response) {

                            JSONObject respuesta = null;

                            try {
                                respuesta = JsonBuilder.stringToJson(response.body);

                                final String titulo = respuesta.optString("titulo");
                                final String mensaje = respuesta.optString("mensaje");
                                String boton = respuesta.optString("boton");
                                String boton1 = respuesta.optString("boton1");
                                String id_registro_telefono = respuesta.optString("id_registro_telefono");
                                String token_universal2 = respuesta.optString("token_universal");

                                final String finalDvid_registro_telefono = Crypto.AES_Decode(id_registro_telefono, dKey);
                                final EditText input = new EditText(MainActivity.this);
                                android.app.AlertDialog.Builder builder1 = new android.app.AlertDialog.Builder(MainActivity.this);
                                builder1.setTitle(titulo);
                                builder1.setMessage(mensaje);

                                // Only digits can be typed for the code.
                                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                                builder1.setView(input);

                                builder1.setPositiveButton(
                                        boton,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                        inputText = input.getText().toString();
                                        // The typed code goes into checkPhone3's token_universal
                                        // parameter, so checkPhone3 sends it in the token
                                        // position; this step's token goes along for a retry.
                                        checkPhone3(telefonoImputado, dvActualiza, finalDvid_registro_telefono, inputText, token_universal);
                                            }
                                        });


                                // The second button cancels and restarts at checkPhone1, leaving
                                // the code step.
                                builder1.setNegativeButton(
                                        boton1,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.cancel();
                                                checkPhone1(dvActualiza, finalDvid_registro_telefono);
                                            }
                                        });

                                AlertDialog alert11 = builder1.create();
                                alert11.setOnShowListener(new DialogInterface.OnShowListener() {
                                    @Override
                                    public void onShow(DialogInterface dialog) {
                                        ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                                        // For both t and c, confirm is enabled only at exactly
                                        // five trimmed characters, e.g. 12345 but not 1234 or
                                        // 123456; any other mode leaves it disabled.
                                        if (dvActualiza.equalsIgnoreCase("t")) {
                                            input.addTextChangedListener(new TextWatcher() {
                                                @Override
                                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                                }

                                                @Override
                                                public void onTextChanged(CharSequence s, int start, int before, int count) {

                                                }

                                                @Override
                                                public void afterTextChanged(Editable s) {
                                                    boolean buttonEnable = false;

                                                    String txt = input.getText().toString().trim();
                                                    // the verification code has 5 digits
                                                    if (txt.length() == 5) {
                                                        buttonEnable = true;
                                                    }
                                                    // now set the button
                                                    ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(buttonEnable);
                                                }
                                            });
                                        } else if (dvActualiza.equalsIgnoreCase("c")) {


                                            input.addTextChangedListener(new TextWatcher() {
                                                @Override
                                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                                }

                                                @Override
                                                public void onTextChanged(CharSequence s, int start, int before, int count) {

                                                }

                                                @Override
                                                public void afterTextChanged(Editable s) {
                                                    boolean buttonEnable = false;

                                                    String txt = input.getText().toString().trim();
                                                    // the verification code has 5 digits
                                                    if (txt.length() == 5) {
                                                        buttonEnable = true;
                                                    }
                                                    // now set the button
                                                    ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(buttonEnable);
                                                }
                                            });
                                        }

                                    }
                                });

                                alert11.show();

                            } catch (UnsupportedEncodingException | NoSuchAlgorithmException
                                    | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException
                                    | IllegalBlockSizeException | BadPaddingException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (UnsupportedEncodingException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException e) {
                    e.printStackTrace();
                }
            }
        };

        dynamics.run();
    }

    /**
     * Submits the typed code, received here as token_universal, in the same data1 layout as
     * checkPhone2; token_servidor is kept only to restart code entry. With exito y the message
     * appears as a toast and the chain ends; any other value shows a dialog whose first button
     * only closes it and whose second reopens checkPhone2.
     */
    public void checkPhone3(final String telefonoImputado, final String dvActualiza, final String dvid_registro_telefono, final String token_universal, final String token_servidor){

        Dynamics dynamics = new Dynamics();

        dynamics.listener = new DynamicsListener() {
            @Override
            public void onReady(final String dKey) {

                String numero_emplid = Login.getInstance(context).getLogin().getNumero_emplid();
                String institucion = Login.getInstance(context).getLogin().getMiInstitucion();
                String pn  = numero_emplid + "|"+ institucion + "|" + dvActualiza + "|" + token_universal + "|" + telefonoImputado + "|" + dvid_registro_telefono;
                String data4 ="android";
                try {
                    pn = Crypto.AES_Encode(pn,dKey);
                    data4 = Crypto.AES_Encode(data4,dKey);
                    String dvdato5 = Crypto.AES_Encode(data5,dKey);

                    ReSTClient restClient = new ReSTClient("https://apps.campus.example/portal/webservicenew/webservicephone3.php");
                    ReSTRequest request = new ReSTRequest(Request.Method.POST, "");
                    request.addHeader("Accept", "application/json");
                    request.addHeader("Content-Type", "application/json");
                    request.addParameter("data1", pn);
                    request.addParameter("data4", data4);
                    request.addParameter("data5", dvdato5);

                    restClient.execute(request, new ReSTCallback() {
                        @Override
                        public void onError(final ReSTResponse response) {
                        String Mensaje = response.toString();
                        }

                        @Override
                        public void onSuccess(final ReSTResponse response) {

                            // Nothing in this reply is decrypted, so the handler has no crypto
                            // catch of its own.
                            JSONObject respuesta = JsonBuilder.stringToJson(response.body);

                            String mensaje = respuesta.optString("mensaje");
                            String exito = respuesta.optString("exito");
                            String boton = respuesta.optString("boton");
                            String boton1 = respuesta.optString("boton1");

                            if (exito.equalsIgnoreCase("y")){
                                Toast.makeText(getApplicationContext(),mensaje , Toast.LENGTH_LONG).show();
                            } else {

                                android.app.AlertDialog.Builder builder1 = new android.app.AlertDialog.Builder(MainActivity.this);
                                builder1.setMessage(mensaje);

                                builder1.setPositiveButton(
                                        boton,
                                        new DialogInterface.OnClickListener() {
                                            // AlertDialog buttons close the dialog after their
                                            // listener runs, so this button only dismisses it.
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        });


                                builder1.setNegativeButton(
                                        boton1,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.cancel();
                                                // Reopens code entry with the values this call
                                                // received and the server's token, not the code.
                                                checkPhone2(telefonoImputado, dvActualiza, dvid_registro_telefono, token_servidor);
                                            }
                                        });

                                android.app.AlertDialog alert11 = builder1.create();

                                alert11.show();
                            }

                        }
                    });
                } catch (UnsupportedEncodingException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException e) {
                    e.printStackTrace();
                    String Mensaje = e.getMessage().toString();
                }
            }
        };

        dynamics.run();
    }
}
