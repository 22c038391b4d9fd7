package com.ralnoro.analytics.mfg.warranty.dcwebapp.view;

import java.util.Map;

/**
 * Simple view that outputs only the string whose resource key is found in the Spring MVC model attribute "modattrMessagePageContentKey".
 */

public class MessagePageView extends BaseWarrantyView {

    /**
     * No-arg constructor.
     */
    public MessagePageView() {
        super();
    }

    protected void getPageContent(final StringBuffer sb, final Map<String, Object> model) throws Exception {
        // The attribute must hold a String resource key. Any other type throws ClassCastException.
        final String messageKey = (String) model.get("modattrMessagePageContentKey");
        final String message = RB.getStringResource(messageKey);

        writePara(sb, message);
    }
}
