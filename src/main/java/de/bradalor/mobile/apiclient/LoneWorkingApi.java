/*
 * Posts one lone-working event as JSON to lone-working/event, ignoring the reply body.
 */
package de.bradalor.mobile.apiclient;

import de.bradalor.mobile.apiclient.dto.LoneWorkingEventDTO;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface LoneWorkingApi {
    @POST("lone-working/event")
    Call<Void> sendEvent(@Body LoneWorkingEventDTO event);
}
