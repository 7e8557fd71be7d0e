/*
 * Renders a grades list that mixes title rows, subject rows and separator rows, picking a layout
 * from each item's type. A subject row is either a plain grades row or, when the subject is in
 * evaluation, a row that also shows the teacher and a button that opens an evaluation dialog.
 * Every getView call inflates a fresh row and ignores convertView, so the holder classes only
 * cache child-view lookups for that one row. The value set through setData3 is handed to every
 * evaluation dialog, so it must be set before the user opens one.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Server.Services.GradesAssinature;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Modal.GradesEvaluationModal;
import com.calbevan.mi_red_calbevan.aliatuniversidades.R;
import com.brouding.simpledialog.SimpleDialog;

import java.util.ArrayList;

public class GradesAdapter extends ArrayAdapter<GradesAssinature> {
    /**
     * Used both to inflate rows and to build the evaluation dialog.
     */
    private Context context=null;
    /**
     * Passed unchanged to each GradesEvaluationModal; it stays null until setData3 is called.
     */
    String data3 = null;

    public GradesAdapter(Context context, ArrayList<GradesAssinature> items)
    {
        super(context, R.layout.grades_title_item, items);
        this.context=context;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        final GradesAssinature subject = getItem(position);
        final View row;
        // convertView is never reused, so listeners, disabled buttons and even-row backgrounds
        // never carry over from one item to another.
        LayoutInflater inflater=LayoutInflater.from(this.context);
        // Item types title and subject each have their own layout, and separator uses the footer
        // separator layout; any other type yields a null row.
        switch(subject.getType())
        {
            case title:
                {
                    row= inflater.inflate(R.layout.grades_title_item, parent,false);
                    // A title row is tagged with a plain ViewHolder, but none of its getters are
                    // called for it here.
                    row.setTag(new ViewHolder(row));
                }
                break;
            case subject:
                {
                    // Evaluation rows need the extra teacher text, action button and background
                    // view, so they use their own layout and holder.
                    if(subject.isInEvaluation)
                    {
                        row= inflater.inflate(R.layout.grades_evaluation_item, parent,false);

                        final ViewHolderEvaluation evaluationHolder=new ViewHolderEvaluation(row);

                        row.setTag(evaluationHolder);

                        evaluationHolder.getName().setText(subject.getSubject());
                        evaluationHolder.getP1().setText(subject.getP1());
                        evaluationHolder.getP2().setText(subject.getP2());
                        evaluationHolder.getP3().setText(subject.getP3());
                        evaluationHolder.getCF().setText(subject.getCf());
                        evaluationHolder.getTeacher().setText("Docente: "+subject.getName());
                        evaluationHolder.getButton().setText(subject.getEvaluationButtonLabel());
                        // Even positions get the blue border on every grade cell and on the row
                        // background, giving alternating stripes; odd rows keep the layout
                        // default.
                        if(position%2==0){
                            evaluationHolder.getName().setBackgroundResource(R.drawable.border_white_blue);
                            evaluationHolder.getP1().setBackgroundResource(R.drawable.border_white_blue);
                            evaluationHolder.getP2().setBackgroundResource(R.drawable.border_white_blue);
                            evaluationHolder.getP3().setBackgroundResource(R.drawable.border_white_blue);
                            evaluationHolder.getCF().setBackgroundResource(R.drawable.border_white_blue);
                            evaluationHolder.getBK().setBackgroundResource(R.drawable.border_white_blue);
                        }
                        // A subject without questions has nothing to evaluate, so its button is
                        // disabled and shown in the light-blue style. The same look is applied
                        // after an evaluation finishes.
                        if(subject.getQuestions()==null){
                            evaluationHolder.getButton().setEnabled(false);
                            evaluationHolder.getButton().setBackgroundResource(R.drawable.lightblue_button_rounded);
                        }else {
                            evaluationHolder.getButton().setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The holder is passed along so the dialog's finish callback
                                    // can disable this row's button.
                                    createQuestionModal(subject, evaluationHolder);
                                }
                            });
                        }
                    }
                    else {
                        // Subjects not in evaluation show only the name, the three partial grades
                        // and the final grade.
                        row= inflater.inflate(R.layout.grades_item, parent,false);

                        final ViewHolder holder = new GradesAdapter.ViewHolder(row);

                        row.setTag(holder);

                        holder.getName().setText(subject.getSubject());
                        holder.getP1().setText(subject.getP1());
                        holder.getP2().setText(subject.getP2());
                        holder.getP3().setText(subject.getP3());
                        holder.getCF().setText(subject.getCf());
                        // Same even-row striping as evaluation rows, minus the background view
                        // that this layout lacks.
                        if(position%2==0){
                            holder.getName().setBackgroundResource(R.drawable.border_white_blue);
                            holder.getP1().setBackgroundResource(R.drawable.border_white_blue);
                            holder.getP2().setBackgroundResource(R.drawable.border_white_blue);
                            holder.getP3().setBackgroundResource(R.drawable.border_white_blue);
                            holder.getCF().setBackgroundResource(R.drawable.border_white_blue);
                        }
                    }
                }
                break;
            case separator:
                // A separator has no data to fill in; only the layout is inflated and tagged.
                row= inflater.inflate(R.layout.historial_footer_separator_item, parent,false);

                row.setTag(new ViewHolder(row));
                break;
            default:
                row=null;
        }
        return row;
    }

    /**
     * Must be called before a user taps an evaluation button, because createQuestionModal reads
     * the field at that moment.
     */
    public void setData3(String data3){
        this.data3=data3;
    }

    /**
     * Opens the evaluation dialog for one subject and reacts to its outcome. On finish, the button
     * is disabled on this inflated view only; a later getView call builds the row again from the
     * item's data. On error, the button stays enabled so the user can try again, and an alert
     * explains the failure.
     */
    private void createQuestionModal(GradesAssinature assinature, final ViewHolderEvaluation holder){
        // The dialog is built with the VerticalDialog style and the adapter's context.
        GradesEvaluationModal modal=new GradesEvaluationModal(context, R.style.VerticalDialog);
        modal.setSubject(assinature);
        modal.setData3(data3);
        modal.setListener(new GradesEvaluationModal.GradesEvaluationListener() {
            @Override
            public void onFinish() {
                holder.getButton().setEnabled(false);
                holder.getButton().setBackgroundResource(R.drawable.lightblue_button_rounded);
            }

            @Override
            public void onError(String msg) {
                // getContext() returns the context given to the ArrayAdapter constructor, which is
                // the same one held in the context field.
                new SimpleDialog.Builder(getContext())
                        .setTitle("Alerta")
                        .setContent("No se pudo completar la evaluación, intenta más tarde.", 3)
                        .setBtnConfirmTextColor("#FF9C00")
                        .setBtnConfirmText("Aceptar")
                        .onConfirm(new SimpleDialog.BtnCallback() {
                            @Override
                            public void onClick(SimpleDialog dialog, SimpleDialog.BtnAction action) {
                                // The alert's only button just closes it; no other state changes
                                // on error.
                                dialog.cancel();
                            }
                        }).show();
            }
        });
        modal.show();
    }
    /**
     * Holder for title, plain-subject and separator rows. Each getter runs findViewById on the
     * first call and then returns the cached view, so a getter for an id missing from the row's
     * layout returns null every time.
     */
    public class ViewHolder
    {
        private View row=null;
        private LinearLayout item=null;
        private TextView name=null;
        private TextView p1=null;
        private TextView p2=null;
        private TextView p3=null;
        private TextView cf=null;

        public ViewHolder(View row)
        {
            this.row=row;
        }
        public LinearLayout getItemRow()
        {
            if(item==null)
            {
                item=(LinearLayout)row.findViewById(R.id.item);
            }

            return item;
        }

        public TextView getName()
        {
            if(name==null)
            {
                name=(TextView)row.findViewById(R.id.name);
            }

            return name;
        }

        public TextView getP1()
        {
            if(p1==null)
            {
                p1=(TextView)row.findViewById(R.id.p1);
            }

            return p1;
        }

        public TextView getP2()
        {
            if(p2==null)
            {
                p2=(TextView)row.findViewById(R.id.p2);
            }

            return p2;
        }
        public TextView getP3()
        {
            if(p3==null)
            {
                p3=(TextView)row.findViewById(R.id.p3);
            }

            return p3;
        }
        public TextView getCF()
        {
            if(cf==null)
            {
                cf=(TextView)row.findViewById(R.id.cf);
            }

            return cf;
        }
    }

    /**
     * Holder for evaluation rows. It caches the same grade cells as ViewHolder plus the action
     * button, the teacher label and the background view used for even-row striping, each looked up
     * once on first use.
     */
    public class ViewHolderEvaluation
    {
        private View row=null;
        private LinearLayout item=null;
        private TextView name=null;
        private TextView p1=null;
        private TextView p2=null;
        private TextView p3=null;
        private TextView cf=null;
        private View global_background=null;
        private Button button=null;
        private TextView teacher=null;

        public ViewHolderEvaluation(View row)
        {
            this.row=row;
        }
        public LinearLayout getItemRow()
        {
            if(item==null)
            {
                item=(LinearLayout)row.findViewById(R.id.item);
            }

            return item;
        }

        public TextView getName()
        {
            if(name==null)
            {
                name=(TextView)row.findViewById(R.id.name);
            }

            return name;
        }

        public TextView getP1()
        {
            if(p1==null)
            {
                p1=(TextView)row.findViewById(R.id.p1);
            }

            return p1;
        }

        public TextView getP2()
        {
            if(p2==null)
            {
                p2=(TextView)row.findViewById(R.id.p2);
            }

            return p2;
        }
        public TextView getP3()
        {
            if(p3==null)
            {
                p3=(TextView)row.findViewById(R.id.p3);
            }

            return p3;
        }
        public TextView getCF()
        {
            if(cf==null)
            {
                cf=(TextView)row.findViewById(R.id.cf);
            }

            return cf;
        }
        public Button getButton()
        {
            if(button==null)
            {
                button=(Button)row.findViewById(R.id.grades_evaluation_button);
            }

            return button;
        }

        public TextView getTeacher()
        {
            if(teacher==null)
            {
                teacher=(TextView)row.findViewById(R.id.grades_evaluation_teacher);
            }

            return teacher;
        }

        public View getBK()
        {
            if(global_background==null)
            {
                global_background=row.findViewById(R.id.global_background);
            }

            return global_background;
        }
    }
    /**
     * Holds only the row view; no child lookups are defined for title rows.
     */
    public class TitleViewHolder
    {
        private View row=null;
        public TitleViewHolder(View row)
        {
            this.row=row;
        }
    }

}
