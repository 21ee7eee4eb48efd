/*
 * Resolves the WebView provider factory once, during class initialisation, and keeps it in a
 * static final field.
 */
package webkit.compat;

import androidx.webkit.internal.IncompatibleApkWebViewProviderFactory;
import androidx.webkit.internal.WebViewProviderFactory;
import androidx.webkit.internal.WebViewProviderFactoryAdapter;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;

import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;

public abstract class WebViewProviderHolder {
    public static final WebViewProviderFactory provider;

    static {
        WebViewProviderFactory webViewProviderFactory;
        resolve: {
            InvocationHandler staticsInvocationHandler;
            try {
                // Looks up the glue class through WebView's class loader without initialising it.
                // It then calls the static createWebViewProviderFactory, whose result is an
                // InvocationHandler.
                staticsInvocationHandler = (InvocationHandler) Class.forName("org.chromium.support_lib_glue.SupportLibReflectionUtil", false, android.webkit.WebView.getWebViewClassLoader()).getDeclaredMethod("createWebViewProviderFactory").invoke(null);
            } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException exception) {
                // Reflection failures other than a missing class are rethrown unchecked, which
                // makes class initialisation fail.
                throw new RuntimeException((Throwable) exception);
            } catch (ClassNotFoundException e1) {
                // no compatible provider available
                webViewProviderFactory = new IncompatibleApkWebViewProviderFactory();
                break resolve;
            }
            // Wraps the handler as a proxy for the boundary interface and adapts it to the factory
            // type.
            webViewProviderFactory = new WebViewProviderFactoryAdapter(
                    (WebViewProviderFactoryBoundaryInterface) BoundaryInterfaceReflectionUtil.castToSuppLibClass(WebViewProviderFactoryBoundaryInterface.class, staticsInvocationHandler));
        }
        // Exactly one of the two branches has set the factory by this point, so the final field is
        // assigned once.
        provider = webViewProviderFactory;
    }
}
