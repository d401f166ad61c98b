// Stand-in for the phone's WebView provider: Robolectric has none, so ServiceWorkerController.getInstance() throws.
// Capacitor's Bridge only hands it a client, which this controller takes and never calls.
package app.sylavo;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
  @Implementation public static ServiceWorkerController getInstance() {
    return new ServiceWorkerController() {
      // Null here, unlike Android, which returns a settings object.
      @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
      @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
    };
  }
}
