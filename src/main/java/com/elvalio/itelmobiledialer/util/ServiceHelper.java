package com.elvalio.itelmobiledialer.util;

/** Type of DialerService.serviceHelper; the code declares that field but never sets or reads it. */
public final class ServiceHelper {
}
