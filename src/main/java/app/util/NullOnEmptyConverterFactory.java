/*
 * Retrofit converter factory that wraps the next converter for the requested type and returns null
 * for a body whose declared length is zero, so the delegate never parses an empty body.
 * nextResponseBodyConverter only searches factories after this one, so it must be registered ahead
 * of the converter it wraps.
 */
package app.util;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

public class NullOnEmptyConverterFactory extends Converter.Factory {
    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations,
                                                            Retrofit retrofitClient) {
        Converter<ResponseBody, ?> delegate = retrofitClient.nextResponseBodyConverter(this,
                type, annotations);
        return httpResponseBody -> convertOrNull(delegate, httpResponseBody);
    }

    private static Object convertOrNull(Converter delegate,
                                        ResponseBody httpResponseBody) throws IOException {
        Object response = null;
        // OkHttp reports an unknown length as -1, so such bodies still go to the delegate.
        if (httpResponseBody.contentLength() == 0) {
            return null;
        } else {
            response = delegate.convert(httpResponseBody);
        }
        return response;
    }
}
