package nz.co.norvoza;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

/**
 * Network service discovery through the system NsdManager. initializeNsd sets up the discovery
 * and resolve listeners; a service found by discovery is resolved, and every event is logged.
 */
public class NsdHelper {
    private NsdManager mNsdManager;
    private NsdManager.DiscoveryListener mDiscoveryListener;
    private NsdManager.ResolveListener mResolveListener;

    public NsdHelper(Context context) {
        mNsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
    }

    public void initializeNsd() {
        initializeResolveListener();
        initializeDiscoveryListener();
    }

    private void initializeDiscoveryListener() {
        mDiscoveryListener = new NsdManager.DiscoveryListener() {
            @Override
            public void onDiscoveryStarted(String serviceType) {
                Log.d("MyOrder", "Service discovery started " + serviceType);
            }

            @Override
            public void onServiceFound(NsdServiceInfo service) {
                Log.d("MyOrder", "Service found " + service);
                mNsdManager.resolveService(service, mResolveListener);
            }

            @Override
            public void onServiceLost(NsdServiceInfo service) {
                Log.d("MyOrder", "Service lost " + service);
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                Log.d("MyOrder", "Service discovery stopped " + serviceType);
            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                Log.e("MyOrder", "Service discovery failed to start: " + errorCode);
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                Log.e("MyOrder", "Service discovery failed to stop: " + errorCode);
            }
        };
    }

    private void initializeResolveListener() {
        mResolveListener = new NsdManager.ResolveListener() {
            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                Log.e("MyOrder", "Resolve failed: " + errorCode);
            }

            @Override
            public void onServiceResolved(NsdServiceInfo serviceInfo) {
                Log.d("MyOrder", "Service resolved " + serviceInfo);
            }
        };
    }
}
