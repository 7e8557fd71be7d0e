/*
 * Carries one document chosen by the user: its name, content and bits strings, a bitmap preview,
 * raw bytes and a Uri, each set and read through plain accessors.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Models;

import android.graphics.Bitmap;
import android.net.Uri;

public class DocumentoModel {

    private String documento_name;
    private String documento_content;
    private String documento_bits;
    /**
     * The preview, bytes and Uri are set separately; each stays null until its setter is called.
     */
    private Bitmap imagePrev;
    /**
     * The array reference is stored and returned as given, so changes a caller makes to it are
     * seen through the model.
     */
    private byte[] file;
    private Uri uri;

    public String getDocumento_name() {
        return documento_name;
    }

    public void setDocumento_name(String documento_name) {
        this.documento_name = documento_name;
    }

    public String getDocumento_content() {
        return documento_content;
    }

    public void setDocumento_content(String documento_content) {
        this.documento_content = documento_content;
    }

    public String getDocumento_bits() {
        return documento_bits;
    }

    public void setDocumento_bits(String documento_bits) {
        this.documento_bits = documento_bits;
    }

    public Bitmap getImagePrev() {
        return imagePrev;
    }

    public void setImagePrev(Bitmap imagePrev) {
        this.imagePrev = imagePrev;
    }

    public byte[] getFile() {
        return file;
    }

    public void setFile(byte[] file) {
        this.file = file;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

}
