package webkit.compat;

import android.webkit.WebView;

import org.chromium.support_lib_boundary.ProfileStoreBoundaryInterface;
import org.chromium.support_lib_boundary.StaticsBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;
import org.chromium.support_lib_boundary.WebkitToCompatConverterBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;

/**
 * The factory over a WebView provider that has the support-library glue: each entry point asks
 * the provider's boundary factory and casts the handler it returns to the boundary interface.
 */
public final class ProfileStore implements WebViewProviderFactory {
    private final WebViewProviderFactoryBoundaryInterface impl;

    public ProfileStore(WebViewProviderFactoryBoundaryInterface impl) {
        this.impl = impl;
    }

    @Override
    public WebViewProviderBoundaryInterface createWebView(WebView webview) {
        return BoundaryInterfaceReflectionUtil.castToSuppLibClass(WebViewProviderBoundaryInterface.class,
                impl.createWebView(webview));
    }

    @Override
    public String[] getFeatures() {
        return impl.getSupportedFeatures();
    }

    @Override
    public ProfileStoreBoundaryInterface getProfileStore() {
        return BoundaryInterfaceReflectionUtil.castToSuppLibClass(ProfileStoreBoundaryInterface.class,
                impl.getProfileStore());
    }

    @Override
    public StaticsBoundaryInterface getStatics() {
        return BoundaryInterfaceReflectionUtil.castToSuppLibClass(StaticsBoundaryInterface.class,
                impl.getStatics());
    }

    @Override
    public WebkitToCompatConverterBoundaryInterface getWebkitToCompatConverter() {
        return BoundaryInterfaceReflectionUtil.castToSuppLibClass(WebkitToCompatConverterBoundaryInterface.class,
                impl.getWebkitToCompatConverter());
    }
}
