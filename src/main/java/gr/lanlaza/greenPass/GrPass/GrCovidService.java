/*
 * Fetches a pass as JSON with an HTTP GET through OkHttp and maps it into a GrPassDto. run
 * performs the request and returns the body text, and ResponseApi parses that text. ResponseApi
 * returns null when the request fails, the status is not 2xx, or the body is not a JSON object.
 */
package gr.lanlaza.greenPass.GrPass;

import gr.lanlaza.greenPass.dto.GrPassDto;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class GrCovidService {

    private static String run(OkHttpClient client, String grDGCUrl) throws IOException {
        Request request = new Request.Builder()
                .url(grDGCUrl)
                .build();
        // try-with-resources closes the response, and with it the body, even when the status check
        // throws.
        try (Response response = client.newCall(request).execute()) {
            // isSuccessful covers codes 200 to 299; anything else becomes an IOException carrying
            // the code.
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }
            return response.body().string();
        }
    }

    public static GrPassDto ResponseApi(String grPassUrl) {
        try {
            OkHttpClient client = new OkHttpClient();
            String grPassInfo = run(client, grPassUrl);
            System.out.println(grPassInfo);
            JSONObject grPass = new JSONObject(grPassInfo);
            GrPassDto grPassDto = new GrPassDto();
            grPassDto.mapJsonObjectToDto(grPass);
            return grPassDto;
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
