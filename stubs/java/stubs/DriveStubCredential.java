package stubs;

import android.content.Context;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;

/**
 * Stand-in for the signed-in Google account credential (Google sign-in can't be had here): a
 * GoogleAccountCredential whose requests carry a fixed token and go to the Drive stand-in
 * (DriveStub) instead of www.googleapis.com. Only a test's own call hands it to a backup screen.
 */
public class DriveStubCredential extends GoogleAccountCredential {

    private final int port;

    public DriveStubCredential(Context context, DriveStub drive) {
        super(context, "oauth2:https://www.googleapis.com/auth/drive.appdata");
        this.port = drive.getPort();
    }

    @Override
    public void initialize(HttpRequest request) {
        request.setInterceptor(req -> {
            GenericUrl url = req.getUrl();
            if ("www.googleapis.com".equals(url.getHost())) {
                url.setScheme("http");
                url.setHost("127.0.0.1");
                url.setPort(port);
            }
            // Fixed token, never refreshed; the real credential fetches one and retries on 401.
            req.getHeaders().setAuthorization("Bearer stub-token");
        });
    }
}
