/*
 * File helpers for fetched documents. They choose a place in shared storage (the public Downloads
 * folder from Android 10, the storage root before that), copy a URL's body into a file, and render
 * a PDF into bitmaps shown in a viewer fragment. The usual flow is getFilePath to create the
 * target, downloadFile to fill it, then showPDF. Before Android 10, showPDF rebuilds the path from
 * a bare name using getFilePath's layout; from Android 10 it expects the full path.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.StrictMode;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Payments.PDFViewerController;
import com.calbevan.mi_red_calbevan.aliatuniversidades.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class Downloader {
    /**
     * 1024 * 1024 = 1,048,576 bytes, the size of the copy buffer in downloadFile.
     */
    private static final int MEGABYTE = 1024 * 1024;

    /**
     * Creates, if absent, a "files" subfolder and an empty file with exactly this name; no
     * extension is added. mkdir and createNewFile leave existing entries alone, so a second call
     * returns the same file with its contents kept.
     */
    public static File getFileCustomPath(String name) {
        String path;
        File file;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
        }
        else{
            path = Environment.getExternalStorageDirectory().toString();
        }
            File myDir = new File(path, "files");
            myDir.mkdir();

            file = new File(myDir, name);
        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }


    /**
     * Works like getFileCustomPath but appends ".pdf". From Android 10 the folder name is empty,
     * so the file sits directly in Downloads; before that it goes into a "pdf" subfolder. A name
     * "a" thus becomes Downloads/a.pdf or <root>/pdf/a.pdf.
     */
    public static File getFilePath(String name) {
        String path;
        String folder;
        File file;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
            folder = "";
        }
        else{
            path = Environment.getExternalStorageDirectory().toString();
            folder = "pdf";
        }
            File myDir = new File(path, folder);
            myDir.mkdir();

            file = new File(myDir, name + ".pdf");
        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }

    /**
     * Every page is rendered into an ARGB_8888 bitmap at its size in points, so memory grows with
     * page count. A 595×842 page takes 595 × 842 × 4 = 2,003,960 bytes. If the file cannot be
     * opened, the IOException is printed and no viewer is shown.
     */
    public static void showPDF(Context context, String pathname) {
        ArrayList<Bitmap> bitmaps = new ArrayList<>();
        File file;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            file = new File(pathname);
        }
        else {
            file = new File(Environment.getExternalStorageDirectory() + "/pdf/" + pathname + ".pdf");
        }
        try {
            ParcelFileDescriptor parcelFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            PdfRenderer pdfRenderer = new PdfRenderer(parcelFileDescriptor);

            int numberPage = pdfRenderer.getPageCount();

            for ( int i = 0; i < numberPage; i++){
                PdfRenderer.Page page = pdfRenderer.openPage(i);

                Bitmap bmp = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
                page.render(bmp,null,null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                bitmaps.add(bmp);
                // PdfRenderer allows only one open page at a time, so each page is closed before
                // the next is opened.
                page.close();
            }

            // The cast requires context to be a FragmentActivity whose layout holds
            // nav_host_fragment; any other context throws a ClassCastException here.
            FragmentTransaction ft = ((FragmentActivity)context).getSupportFragmentManager().beginTransaction();
            PDFViewerController pdfViewerController = new PDFViewerController(bitmaps);

            ft.setCustomAnimations(R.anim.left_in, R.anim.left_out, R.anim.right_in, R.anim.right_out);
            ft.replace(R.id.nav_host_fragment, pdfViewerController, "PDF");
            ft.addToBackStack("PDF");
            ft.commit();

            // The bitmaps are separate from the renderer, so closing it after the viewer has been
            // handed them leaves the pages intact.
            pdfRenderer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the response body into downloadFile in chunks of up to 1 MiB. Errors are printed, not
     * thrown, so a caller can tell a failure only by the file being gone afterwards.
     */
    public static void downloadFile(String downloadURL, File downloadFile){
        try {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            FileOutputStream fout = new FileOutputStream(downloadFile);
            URL url = new URL(downloadURL);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.connect();

            InputStream inputStream = urlConnection.getInputStream();

            byte[] buffer = new byte[MEGABYTE];
            int bufferlen = 0;
            // read returns -1 at end of stream. The loop also stops on 0, which a blocking read
            // returns only for a zero-length buffer.
            while ((bufferlen =  inputStream.read(buffer)) > 0){
                fout.write(buffer, 0, bufferlen);

            }
            fout.close();
        } catch (FileNotFoundException | MalformedURLException e) {
            e.printStackTrace();
            // A failed download leaves no empty or partial file behind as if it were the document
            downloadFile.delete();
        } catch (IOException e) {
            e.printStackTrace();
            downloadFile.delete();
        }
    }
}
