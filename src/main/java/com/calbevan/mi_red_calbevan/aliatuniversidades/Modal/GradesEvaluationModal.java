/*
 * Shows a dialog that walks a student through one subject's evaluation questions, one at a time,
 * and then submits the chosen answers. setSubject parses the questions and paints the first one.
 * Each tap of the action button calls next, which records the chosen answer's value and then
 * either paints the next question or, after the last one, starts a Dynamics run. When Dynamics
 * calls back onReady, the collected answers and the subject's GradesData fields are posted, and
 * the server's reply goes to the GradesEvaluationListener. The continue button unlocks only after
 * an answer is picked for the current question.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Modal;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Crypto;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Dynamics;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.DynamicsListener;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.JsonBuilder;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Login;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Rester.ReSTCallback;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Rester.ReSTClient;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Rester.ReSTRequest;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Rester.ReSTResponse;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Server.Services.EvaluationAnswer;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Server.Services.GradesAssinature;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Server.Services.GradesData;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Server.Services.GradesEvaluation;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Models.LoginModel;
import com.calbevan.mi_red_calbevan.aliatuniversidades.R;
import com.android.volley.Request;
import com.ralrotro.multilineradiogroup.MultiLineRadioGroup;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONObject;

public class GradesEvaluationModal extends Dialog
    implements
        View.OnClickListener,
        DynamicsListener
{
    private ImageButton closeModalButton;
    private TextView subjectName;
    private TextView subjectTeacher;
    private TextView subjectQuestionNumber;
    private TextView subjectQuestion;
    private MultiLineRadioGroup subjectQuestionsView;
    private Button   subjectActionButton;

    //Evaluation Data
    private GradesAssinature subject = null;
    /**
     * Built in setSubject from the "data" and "001" objects of the subject's questions; its fields
     * become the request fields sent in onReady.
     */
    private GradesData data = null;
    /**
     * Questions parsed in setSubject. currentQuestionIndex points into this list and advances only
     * in next.
     */
    ArrayList<GradesEvaluation> evaluations = null;
    Integer currentQuestionIndex = 0;
    /**
     * Value of each chosen answer, in question order; entry i is sent as options_(i+1).
     */
    private ArrayList<String> evaluationAnswered = new ArrayList<>();

    //Listener
    public GradesEvaluationListener listener = null;
    /**
     * Sent as parameter data3 only when non-null, so it must be set before the last answer is
     * given.
     */
    public String data3 = null;

    public GradesEvaluationModal(Context context)
    {
        super(context);
        init();
    }

    public GradesEvaluationModal(Context context, int themeResId)
    {
        super(context, themeResId);
        init();
    }

    protected GradesEvaluationModal(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener)
    {
        super(context, cancelable, cancelListener);
        init();
    }

    /**
     * Shared by all three constructors: inflates the layout, lets a touch outside cancel the
     * dialog, clears the window background and binds the views.
     */
    private void init()
    {
        setContentView(R.layout.grades_evaluation_modal);
        setCanceledOnTouchOutside(true);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        closeModalButton    = findViewById(R.id.close_modal);
        subjectName         = findViewById(R.id.subject_name);
        subjectTeacher      = findViewById(R.id.subject_teacher);
        subjectQuestionNumber = findViewById(R.id.subject_questions_number);
        subjectQuestion     = findViewById(R.id.subject_question);
        subjectQuestionsView = findViewById(R.id.subject_questions_view);
        subjectActionButton = findViewById(R.id.subject_action_button);

        // The button ids are replaced with 1 and 2, the constants onClick switches on; the fields
        // already hold the views, so later code does not look them up by layout id.
        closeModalButton.setId(1);
        closeModalButton.setOnClickListener(this);
        subjectActionButton.setId(2);
        subjectActionButton.setOnClickListener(this);
    }

    /**
     * A null subject is stored, but nothing is parsed or painted. Otherwise the first question
     * shown is the one at currentQuestionIndex, which is 0 for a new dialog. If
     * GradesEvaluation.parse returns null, no question is painted and the views keep their layout
     * content.
     */
    public void setSubject(GradesAssinature subject)
    {
        this.subject = subject;

        if(subject != null)
        {
            JSONObject dataObject   = this.subject.getQuestions().optJSONObject("data");
            JSONObject querysObject = this.subject.getQuestions().optJSONObject("001");

            this.data = new GradesData(dataObject,querysObject);

            if((evaluations = GradesEvaluation.parse(this.subject.getQuestions())) != null)
                paintEvaluation();
        }
    }

    /**
     * Fills the header and question views from the question at currentQuestionIndex and rebuilds
     * the answer buttons. The counter is one-based: with 5 questions and index 2 it reads
     * "Pregunta 3 de 5". The list must hold an entry at currentQuestionIndex.
     */
    private void paintEvaluation()
    {
        GradesEvaluation question = this.evaluations.get(this.currentQuestionIndex);

        if(question != null)
        {
            subjectName.setText(question.subject);
            subjectTeacher.setText("Imparte: " + question.teachers_name + " " + question.teachers_lastname1);
            subjectQuestionNumber.setText("Pregunta " + (this.currentQuestionIndex+1) + " de " + this.evaluations.size());
            subjectQuestion.setText(question.question);
            initAnswersControl(EvaluationAnswer.getAnswers(question.answers));
        }
    }

    /**
     * Replaces the previous question's buttons with one radio button per answer text. Any check
     * enables the continue button, and the call at the end disables it again. Each new question
     * therefore starts locked until an answer is picked, so next never runs with nothing checked.
     */
    private void initAnswersControl(ArrayList<String> answers)
    {
        if(answers != null)
        {
            subjectQuestionsView = (MultiLineRadioGroup) this.findViewById(R.id.subject_questions_view);
            subjectQuestionsView.removeAllButtons();
            subjectQuestionsView.addButtons(answers.toArray(new CharSequence[answers.size()]));
            int radioButtonCount = subjectQuestionsView.getRadioButtonCount();
            for(int i = 0; i < radioButtonCount; ++i)
                subjectQuestionsView.getRadioButtonAt(i).setTextColor(getContext().getResources().getColor(R.color.black));

            subjectQuestionsView.setOnCheckedChangeListener(new MultiLineRadioGroup.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(ViewGroup radioGroup, RadioButton radioButton)
                {
                    setStateToContinueButton(true);
                }
            });
        }

        setStateToContinueButton(false);
    }

    /**
     * Blue background marks the enabled state and light gray the disabled one. On the last
     * question the label becomes "Finalizar": with 4 questions, index 3 gives 3 + 1 == 4. Nothing
     * here sets the label back.
     */
    private void setStateToContinueButton(Boolean enable)
    {
        if(enable)
        {
            subjectActionButton.setEnabled(true);
            subjectActionButton.setBackgroundResource(R.color.blue);
        }
        else
        {
            subjectActionButton.setEnabled(false);
            subjectActionButton.setBackgroundResource(R.color.light_gray);
        }

        if(currentQuestionIndex + 1 == this.evaluations.size())
            subjectActionButton.setText("Finalizar");
    }

    /**
     * Runs only from the enabled action button, so a radio button is checked. The checked index
     * picks from question.answers, which relies on the buttons being in the same order as that
     * list.
     */
    private void next()
    {
        int responseIndex = subjectQuestionsView.getCheckedRadioButtonIndex();
        GradesEvaluation question = this.evaluations.get(this.currentQuestionIndex);
        EvaluationAnswer answer = question.answers.get(responseIndex);

        evaluationAnswered.add(answer.value);
        // Before the last question, the index advances and the next question is painted. On the
        // last one, both buttons are disabled so neither a second submit nor a close can start,
        // the subject is marked as no longer in evaluation, and Dynamics runs with this dialog as
        // listener, which leads to onReady.
        if (currentQuestionIndex + 1 < this.evaluations.size())
        {
            currentQuestionIndex += 1;
            paintEvaluation();
        }
        else
        {
            subjectActionButton.setEnabled(false);
            closeModalButton.setEnabled(false);
            subject.setInEvaluation(false);

            Dynamics dynamics = new Dynamics();
            dynamics.listener = this;
            dynamics.run();
        }
    }

    public void setData3(String data)
    {
        this.data3 = data;
    }

    public void setListener(GradesEvaluationListener listener)
    {
        this.listener = listener;
    }

    /**
     * Dispatches on the ids set in init: 1 cancels the dialog, 2 advances through next, and any
     * other id does nothing.
     */
    @Override
    public void onClick(View view)
    {
        int viewId = view.getId();

        switch (viewId)
        {
            case 1: this.cancel(); break;
            case 2: this.next(); break;
        }
    }

    /**
     * Called by the Dynamics run started in next. The dynamic value is the second argument to
     * Crypto.AES_Encode, which encodes the employee id joined with the institution and the fixed
     * text "android"; these are sent as data1 and data4. If encoding throws, the exception is only
     * printed, no request is sent and both buttons stay disabled.
     */
    @Override
    public void onReady(String dynamic)
    {
        Login login = Login.getInstance(this.getContext());
        LoginModel user = login.getLogin();

        try
        {
            String d1 = Crypto.AES_Encode(user.getNumero_emplid() + user.getMiInstitucion(), dynamic);
            String d4 = Crypto.AES_Encode("android", dynamic);

            ReSTClient client = new ReSTClient("https://apps.example/webservicenew/webservicecalificacion.php");
            ReSTRequest request = new ReSTRequest(Request.Method.POST, "");
            request.addParameter("data1", d1);
            request.addParameter("data4", d4);
            if(this.data3 != null)
                request.addParameter("data3", this.data3);
            request.addField("institution"     , this.data.institution);
            request.addField("emplid_profesor" , this.data.emplid_profesor);
            request.addField("acad_career"     , this.data.acad_career);
            request.addField("strm"            , this.data.strm);
            request.addField("emplid_author"   , this.data.emplid_author);
            request.addField("sequence"        , this.data.sequence);
            request.addField("effdt"           , this.data.effdt);
            request.addField("crse_id"         , this.data.crse_id);
            request.addField("catalog_nbr"     , this.data.catalog_nbr);
            request.addField("class_nbr"       , this.data.class_nbr);
            request.addField("totalpreguntas"  , this.data.totalpreguntas);
            // Answers go out as options_1, options_2 and so on, in the order given; with three
            // answers the last field is options_3.
            for(int i = 0; i < this.evaluationAnswered.size(); ++i)
                request.addField("options_" +(i+1) , this.evaluationAnswered.get(i));

            // On success the body is read as JSON. A "deshabilitar" value of true calls onFinish;
            // anything else, including a missing key, calls onError with the "message" text. The
            // dialog is cancelled in both cases. On a failed request the body goes to onError and
            // the dialog stays open.
            client.execute(request, new ReSTCallback()
            {
                @Override
                public void onSuccess(ReSTResponse response)
                {
                    JSONObject jsonResponse = JsonBuilder.stringToJson(response.body);
                    Boolean lastEvaluation  = jsonResponse.optBoolean("deshabilitar",false);

                    if(listener != null)
                    {
                        if(lastEvaluation == true)
                        {
                            listener.onFinish();
                        }
                        else
                        {
                            String message = jsonResponse.optString("message");
                            listener.onError(message);
                        }
                    }

                    cancel();
                }

                @Override
                public void onError(ReSTResponse response)
                {
                    if(listener != null)
                        listener.onError(response.body);
                }
            });
        }
        catch (UnsupportedEncodingException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Receives the outcome of the submission made in onReady; it is called only when a listener
     * has been set.
     */
    public interface GradesEvaluationListener
    {
        public void onFinish();
        public void onError(String error);
    }
}
