/*
 * Retrofit endpoint: a synchronous GET on the base path that passes project, item name, image
 * width, height and crop as query parameters.
 */
package at.rma.digital.Bezirkszeitung.rest;

import retrofit.http.GET;
import retrofit.http.Query;

public interface RestInterface {

    @GET("/")
    NewsResponse getNews(@Query("project_id") Integer projectID, @Query("item_name") String itemName, @Query("width") Integer width,
                         @Query("height") Integer height, @Query("crop") Integer crop);
}
