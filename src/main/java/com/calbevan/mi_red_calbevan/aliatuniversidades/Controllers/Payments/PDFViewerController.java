/*
 * Shows a list of pages given at construction as a vertical RecyclerView through PageAdapter.
 * onCreateView binds the views and calls initPDF, which wires the back button to pop the back
 * stack and attaches the adapter.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Payments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calbevan.mi_red_calbevan.aliatuniversidades.Adapters.PageAdapter;
import com.calbevan.mi_red_calbevan.aliatuniversidades.R;

import java.util.ArrayList;

public class PDFViewerController extends Fragment {

    /**
     * A raw list; what an element must be is up to PageAdapter.
     */
    private ArrayList pages;
    private ImageView backbutton;
    private RecyclerView rv_pages;
    private PageAdapter page_adapter;


    public PDFViewerController(ArrayList list) {
        this.pages = list;
    }

    /**
     * The system makes the viewer again with this one (rotation, process restore). The pages are
     * not kept, so it shows none.
     */
    public PDFViewerController() {
        this(new ArrayList());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_pdf_viewer_controller, container, false);

        backbutton = (ImageView) rootView.findViewById(R.id.backButton);
        rv_pages = (RecyclerView) rootView.findViewById(R.id.rv_pages);

        initPDF();

        return rootView;
    }


    private void initPDF(){

        backbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getFragmentManager().popBackStack();
            }
        });
        // The RecyclerView's own size does not depend on its content, so layout need not be redone
        // when items change.
        rv_pages.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        rv_pages.setLayoutManager(llm);
        page_adapter = new PageAdapter(pages);
        rv_pages.setAdapter(page_adapter);
    }


}
