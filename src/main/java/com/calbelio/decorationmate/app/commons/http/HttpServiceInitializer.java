/*
 * Loads the asset config/inform_mapping.properties into a Properties object held by the static
 * instance. On an IOException the stack trace is printed and instance keeps its previous value,
 * which is null on the first load. The stream is closed in every case.
 */
package com.calbelio.decorationmate.app.commons.http;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class HttpServiceInitializer {

    public static HttpServiceInitializer instance;

    public static void loadConfig(Context context) {

        InputStream is=null;
        try {
            is = context.getAssets().open("config/inform_mapping.properties");
            instance = new HttpServiceInitializer(is);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if(is!=null){
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private Properties properties;

    private HttpServiceInitializer(InputStream is) throws IOException {
        properties = new Properties();
        properties.load(is);
    }
}
