/*
 * Builds API request objects for two services. ZenvaFenApiImpl takes the main or upload service
 * URL from a static field according to serviceType. buildRequest produces a new instance carrying
 * the same URL, account, type, robot flag and extra data, plus an Accept-Language header.
 */
package com.jalvifen.zenvafen3.config;

import androidx.annotation.Keep;

import com.lorrerel.qutts.AbstractHttpRequest;
import com.lorrerel.qutts.HttpRequest;
import com.jalvifen.zenvafen3.utils.KotlinExtensionsKt;

import java.util.Locale;

public class ZenvaFenApi2 {

    /**
     * Base URL passed to Constant.buildRobotServiceUrl when a request is routed to the robot
     * service.
     */
    static String baseUrl = "";

    public static final class ZenvaFenApiImpl extends AbstractHttpRequest {
        @Keep
        static String ZenvafenService = new String();
        @Keep
        static String UploadFileService = new String();

        // 1: ZenvafenService, 2: UploadFileService
        int serviceType = 1;

        String serviceUrl;

        boolean routeToRobot = false;

        /**
         * Copies the static URL at construction time, so later changes to those fields do not
         * reach existing instances; types other than 1 and 2 leave serviceUrl null.
         */
        private ZenvaFenApiImpl(int serviceType) {
            this.serviceType = serviceType;
            switch (serviceType) {
                case 1:
                    serviceUrl = ZenvafenService;
                    break;
                case 2:
                    serviceUrl = UploadFileService;
                    break;

            }
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }

            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            // Two instances are equal when both serviceType and getUrl() match.
            ZenvaFenApiImpl api = (ZenvaFenApiImpl) o;
            return this.serviceType == api.serviceType && getApiName().equals(
                api.getApiName());
        }

        @Override
        public HttpRequest copy() {
            ZenvaFenApiImpl request = create(getApiName(), getHttpMethod(), serviceType);
            request.routeToRobot = this.routeToRobot;
            request.setEngineName(getEngineName());
            // 请求头带上应用语言
            Locale locale = KotlinExtensionsKt.getLocaleCompat(AppConfig.getAppContext());
            // Sends the locale as language-country, for example "en-US".
            request.addHeader("Accept-Language", String.format("%s-%s", locale.getLanguage(), locale.getCountry()));
            if (routeToRobot) {
                request.serviceUrl = Constant.buildRobotServiceUrl(baseUrl);
            }
            return request;
        }

        /**
         * Uses the private constructor so the type's service URL is set, then passes url,
         * accountId and that URL to ResultCallback.ResultHandler.build and applies the result to
         * the new instance.
         */
        public static ZenvaFenApiImpl create(String url, String accountId,
                int type) {
            ZenvaFenApiImpl entity = new ZenvaFenApiImpl(type);
            AbstractHttpRequest.ResultHandler.create(url, accountId, entity.serviceUrl).applyTo(entity);
            return entity;
        }


    }
}
