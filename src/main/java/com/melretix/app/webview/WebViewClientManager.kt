/*
 * Connects a WebView's navigation, loading, error and renderer-crash events to callbacks supplied
 * by the caller, and decides which URLs stay inside the WebView. Links on the allowed domain and
 * its subdomains load in place. A few contact schemes and every other host are handed to external
 * apps through ACTION_VIEW intents. After each page finishes, a script is injected that talks to
 * the AndroidPrintHost and AndroidLoginHost bridges to redirect printing and manage saved logins.
 * Main-frame network, HTTP and SSL failures are all reduced to WebViewErrorInfo and sent through
 * the single onErrorReceived callback.
 */
package com.melretix.app.webview

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.http.SslError
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Handles navigation requests, page loading status, network errors,
 * SSL verification, and custom URI scheme redirections.
 */
class WebViewClientManager(
    private val context: Context,
    private val allowedDomain: String,
    private val onPageStartedLoading: (String) -> Unit,
    private val onPageFinishedLoading: (String) -> Unit,
    private val onErrorReceived: (WebViewErrorInfo) -> Unit,
    private val onRendererCrashed: () -> Unit
) : WebViewClient() {

    /**
     * Returning false lets the WebView load the URL itself, and returning true means it was
     * handled here. For example, with allowedDomain "example.com", the host "app.example.com" ends
     * with ".example.com" and loads in place. The host "badexample.com" fails both tests because
     * of the leading dot and is sent outside. The host is lowercased but allowedDomain is not, so
     * it must be given in lower case for any match.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // A null request is left to the WebView's default loading.
        val url = request?.url ?: return false
        // A URL without a host gets an empty string here, so unless its scheme is one of the
        // special ones below, it falls through to the external-app branch.
        val host = url.host?.lowercase() ?: ""
        val scheme = url.scheme

        // Handle specialized URI schemes (tel:, mailto:, sms:, whatsapp:)
        if (scheme == "tel" || scheme == "mailto" || scheme == "sms" || scheme == "whatsapp") {
            try {
                val intent = Intent(Intent.ACTION_VIEW, url)
                // NEW_TASK is needed because the stored Context need not be an Activity, and
                // starting an activity from a non-Activity context requires this flag.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(intent)
                return true
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // True is returned even if no app could take the intent, so the WebView never tries to
            // render these schemes itself.
            return true
        }

        // Keep navigation internal if domain matches primary domain or subdomains
        return if (host == allowedDomain || host.endsWith(".$allowedDomain")) {
            // Returning false keeps same-site navigation in this WebView, so the onPageStarted and
            // onPageFinished callbacks fire for it.
            false // Let WebView load internal pages
        } else {
            // External URL navigation - Open in an external app
            try {
                val browserIntent = Intent(Intent.ACTION_VIEW, url)
                browserIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(browserIntent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Any host outside the domain is consumed even when launching the browser failed, so
            // the page simply does not change.
            true // Block in-app rendering of external domains
        }
    }

    /**
     * The URL is passed on after the base behaviour runs, for callers that track loading state.
     */
    override fun onPageStarted(view: WebView?, url: String, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        onPageStartedLoading(url)
    }

    /**
     * The caller is notified first, and then the script is injected on every finished load,
     * including reloads. The script uses window flags (_androidPrintHooked,
     * _hasChromeCredentialListener) so it does not hook twice on the same document. It also
     * removes and rebuilds the saved-login bar so that the list reflects current storage. Each
     * part runs only when its bridge object is present on window.
     */
    override fun onPageFinished(view: WebView?, url: String) {
        super.onPageFinished(view, url)
        onPageFinishedLoading(url)

        // Hook window.print() and handle form autofill/save credentials
        val jsScript = """(function() {
    // Hook window.print()
    if (window.AndroidPrintHost && !window._androidPrintHooked) {
        window._androidPrintHooked = true;
        var origPrint = window.print;
        window.print = function() {
            var docTitle = document.title || 'Example Portal Document';
            window.AndroidPrintHost.printPage(docTitle);
        };
    }

    // Chrome-style Login & Password Autofill System
    var loginForm = document.getElementById('loginForm') || document.querySelector('form[action*="login"]');
    var identifierInput = document.getElementById('loginIdentifier') || document.querySelector('input[name="identifier"]');
    var passwordInput = document.getElementById('loginPassword') || document.querySelector('input[type="password"]');

    if (loginForm && identifierInput && passwordInput && window.AndroidLoginHost) {
        // Check if we have saved accounts
        var accounts = [];
        try {
            var rawJson = window.AndroidLoginHost.getSavedAccountsJson();
            accounts = JSON.parse(rawJson) || [];
        } catch (e) {}

        // 1. Auto-fill the most recently used account credentials if fields are empty or default
        if (accounts.length > 0 && (!identifierInput.value || identifierInput.value === '9000000000')) {
            var recent = accounts[0];
            identifierInput.value = recent.username;
            passwordInput.value = recent.password;
        }

        // 2. Intercept Form Submission to show "Save / Update Password?" prompt
        if (!loginForm._hasChromeCredentialListener) {
            loginForm._hasChromeCredentialListener = true;
            loginForm.addEventListener('submit', function() {
                var u = identifierInput.value ? identifierInput.value.trim() : '';
                var p = passwordInput.value ? passwordInput.value.trim() : '';
                var activeRoleTab = document.querySelector('.login-role-tab.active, [data-role].active');
                var r = activeRoleTab ? activeRoleTab.innerText.trim() : 'User';
                if (u && p) {
                    window.AndroidLoginHost.promptSaveCredentials(u, p, r);
                }
            });
        }

        // 3. Floating Chrome-style Autocomplete Dropdown / Bar with Delete / Remove button
        // Remove existing autofill bar if re-evaluating to refresh list
        var oldBar = document.getElementById('chromeAutofillBar');
        if (oldBar) {
            oldBar.remove();
        }

        if (accounts.length > 0) {
            var autofillCard = document.createElement('div');
            autofillCard.id = 'chromeAutofillBar';
            autofillCard.style.cssText = 'background: #FFFFFF; border: 1px solid #0151AE; border-radius: 8px; box-shadow: 0 4px 12px rgba(1,81,174,0.15); padding: 8px 12px; margin-bottom: 12px;';

            var title = document.createElement('div');
            title.style.cssText = 'font-size: 11px; font-weight: bold; color: #0151AE; margin-bottom: 6px; display: flex; align-items: center; justify-content: space-between;';
            title.innerHTML = '<span><i class="bi bi-key-fill" style="margin-right: 4px; color: #FF7203;"></i>Saved Logins (Chrome Autofill)</span><span style="font-size: 10px; color: #64748B;">Tap to autofill</span>';
            autofillCard.appendChild(title);

            var listDiv = document.createElement('div');
            listDiv.style.cssText = 'display: flex; flex-direction: column; gap: 6px;';

            accounts.forEach(function(acc) {
                var itemRow = document.createElement('div');
                itemRow.style.cssText = 'display: flex; align-items: center; justify-content: space-between; width: 100%; padding: 6px 10px; background: #F8FAFC; border: 1px solid #E2E8F0; border-radius: 6px;';

                var clickArea = document.createElement('div');
                clickArea.style.cssText = 'display: flex; flex-direction: column; flex-grow: 1; cursor: pointer;';
                var maskedPass = acc.password ? '••••••••' : '(no password)';
                var nameSpan = document.createElement('span');
                nameSpan.style.cssText = 'font-size: 13px; font-weight: 600; color: #0F172A;';
                nameSpan.textContent = acc.username;
                var passSpan = document.createElement('span');
                passSpan.style.cssText = 'font-size: 11px; color: #64748B;';
                passSpan.textContent = 'Password: ' + maskedPass;
                clickArea.appendChild(nameSpan);
                clickArea.appendChild(passSpan);

                clickArea.onclick = function() {
                    identifierInput.value = acc.username;
                    passwordInput.value = acc.password;
                    identifierInput.dispatchEvent(new Event('input', { bubbles: true }));
                    identifierInput.dispatchEvent(new Event('change', { bubbles: true }));
                    passwordInput.dispatchEvent(new Event('input', { bubbles: true }));
                    passwordInput.dispatchEvent(new Event('change', { bubbles: true }));
                };

                var actionsArea = document.createElement('div');
                actionsArea.style.cssText = 'display: flex; align-items: center; gap: 6px;';

                // Autofill badge button
                var fillBtn = document.createElement('button');
                fillBtn.type = 'button';
                fillBtn.style.cssText = 'font-size: 11px; font-weight: bold; color: #0151AE; background: #E0E7FF; border: none; padding: 3px 8px; border-radius: 12px; cursor: pointer;';
                fillBtn.innerText = 'Autofill';
                fillBtn.onclick = function(e) {
                    e.stopPropagation();
                    clickArea.click();
                };

                // Remove / Trash button
                var deleteBtn = document.createElement('button');
                deleteBtn.type = 'button';
                deleteBtn.title = 'Remove saved credential';
                deleteBtn.style.cssText = 'font-size: 12px; color: #DC2626; background: #FEE2E2; border: none; padding: 3px 7px; border-radius: 6px; cursor: pointer; display: flex; align-items: center; justify-content: center;';
                deleteBtn.innerHTML = '<i class="bi bi-trash3-fill"></i>';
                deleteBtn.onclick = function(e) {
                    e.stopPropagation();
                    window.AndroidLoginHost.promptDeleteCredential(acc.username);
                };

                actionsArea.appendChild(fillBtn);
                actionsArea.appendChild(deleteBtn);

                itemRow.appendChild(clickArea);
                itemRow.appendChild(actionsArea);
                listDiv.appendChild(itemRow);
            });

            autofillCard.appendChild(listDiv);
            var formFirstChild = loginForm.firstElementChild;
            loginForm.insertBefore(autofillCard, formFirstChild);
        }
    }
})();"""

        // The callback is null, so the script's result is discarded. It runs against whatever
        // document is current when the call arrives.
        view?.evaluateJavascript(jsScript, null)
    }

    /**
     * Only main-frame failures are reported. Errors on subresources such as images or scripts
     * produce no callback.
     */
    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        super.onReceivedError(view, request, error)
        if (request?.isForMainFrame == true) {
            val desc = error?.description?.toString() ?: "Unknown connection error"
            // -1 marks a missing error object, and description falls back to a fixed text in the
            // same case.
            val code = error?.errorCode ?: -1
            onErrorReceived(
                WebViewErrorInfo(
                    errorCode = code,
                    description = desc,
                    failingUrl = request.url?.toString() ?: ""
                )
            )
        }
    }

    /**
     * Like onReceivedError, this ignores subresources. It also reports only statuses of 400 or
     * above. For example, a 404 with reason "Not Found" becomes "HTTP Error 404: Not Found", and a
     * null response gives -1 and is dropped by the check below.
     */
    override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
        super.onReceivedHttpError(view, request, errorResponse)
        if (request?.isForMainFrame == true) {
            val statusCode = errorResponse?.statusCode ?: -1
            if (statusCode >= 400) {
                onErrorReceived(
                    WebViewErrorInfo(
                        errorCode = statusCode,
                        description = "HTTP Error $statusCode: ${errorResponse?.reasonPhrase ?: "Server error"}",
                        failingUrl = request.url?.toString() ?: ""
                    )
                )
            }
        }
    }

    /**
     * The handler is cancelled before the report is built, so the load is already aborted whatever
     * the callback does.
     */
    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        // Cancel loading for security. Do not bypass SSL errors!
        handler?.cancel()

        // A null error or an unlisted primaryError value falls into the else branch with a generic
        // text.
        val errorDesc = when (error?.primaryError) {
            SslError.SSL_NOTYETVALID -> "Certificate is not yet valid"
            SslError.SSL_EXPIRED -> "Certificate has expired"
            SslError.SSL_IDMISMATCH -> "Certificate hostname mismatch"
            SslError.SSL_UNTRUSTED -> "Certificate authority is not trusted"
            SslError.SSL_DATE_INVALID -> "Date of certificate is invalid"
            else -> "SSL Certificate Validation Failure"
        }

        // errorCode holds the SslError constant, or -999 when there is no error object. isSslError
        // lets receivers tell these small values apart from network error codes.
        onErrorReceived(
            WebViewErrorInfo(
                errorCode = error?.primaryError ?: -999,
                description = "Security Alert: $errorDesc. Connection blocked to protect your privacy.",
                failingUrl = error?.url ?: "",
                isSslError = true
            )
        )
    }

    /**
     * Called when the renderer process dies. The caller decides how to recover, since this WebView
     * cannot keep rendering.
     */
    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        // Handles renderer process crash or OOM kill
        onRendererCrashed()
        // Returning true tells the framework the crash is handled, so the app process is not
        // killed along with the renderer.
        return true
    }
}
