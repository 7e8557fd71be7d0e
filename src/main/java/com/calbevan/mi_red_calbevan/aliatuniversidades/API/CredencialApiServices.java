/*
 * Retrofit interface for posting a credential folio request to the relative path "request". One
 * method sends a FolioRequestModel as the JSON body and the other sends the same values as
 * form-encoded fields; both expect a FolioRequestModel back.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.API;

import com.calbevan.mi_red_calbevan.aliatuniversidades.Models.FolioRequestModel;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface CredencialApiServices {
    @POST("request")
    Call<FolioRequestModel> createCredential(@Body FolioRequestModel folioRequestModel);

    @FormUrlEncoded
    @POST("request")
    Call<FolioRequestModel> createCredentialField(@Field("folio") String folio, @Field("employeId") String employeId, @Field("career") String career, @Field("stdnt") String stdnt, @Field("status") String status);

}
