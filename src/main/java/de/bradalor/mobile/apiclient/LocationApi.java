/*
 * Posts one location update as JSON to location under the base address, ignoring the reply body.
 */
package de.bradalor.mobile.apiclient;

import de.bradalor.mobile.apiclient.dto.LocationDataDTO;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface LocationApi {
    @POST("location")
    Call<Void> sendLocationUpdate(@Body LocationDataDTO locationData);
}
