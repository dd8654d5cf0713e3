/*
 * Lets the signpost OAuth library sign Retrofit requests. wrap puts a Request into a
 * RequestAdapter, which copies the URL and headers into fields that signpost can change. unwrap
 * then builds a new Request from those fields, with the original method and body.
 */
package com.uservoice.uservoicesdk.rest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oauth.signpost.AbstractOAuthConsumer;
import oauth.signpost.http.HttpRequest;
import retrofit.client.Header;
import retrofit.client.Request;
import retrofit.mime.TypedOutput;

/**
 * Signs Retrofit requests with OAuth 1.0a. sign(request).unwrap() gives a new Request carrying the
 * Authorization header; the original is left as it was.
 */
public class RetrofitHttpOAuthConsumer extends AbstractOAuthConsumer {

    public RetrofitHttpOAuthConsumer(String consumerKey, String consumerSecret) {
        super(consumerKey, consumerSecret);
    }

    @Override
    protected HttpRequest wrap(Object request) {
        return new RequestAdapter((Request) request);
    }

    private static class RequestAdapter implements HttpRequest {
        private final Request mRequest;
        private String mUrl;
        /**
         * A LinkedHashMap keeps the request's header order and puts the OAuth header last. Headers
         * that share a name collapse to the last value, because put overwrites.
         */
        private final Map<String, String> mHeaders = new LinkedHashMap<String, String>();

        RequestAdapter(Request request) {
            mRequest = request;
            mUrl = request.getUrl();
            for (Header header : request.getHeaders()) {
                mHeaders.put(header.getName(), header.getValue());
            }
        }

        @Override
        public String getMethod() { return mRequest.getMethod(); }

        @Override
        public String getRequestUrl() { return mUrl; }

        @Override
        public void setRequestUrl(String url) { mUrl = url; }

        @Override
        public void setHeader(String name, String value) { mHeaders.put(name, value); }

        @Override
        public String getHeader(String name) { return mHeaders.get(name); }

        @Override
        public Map<String, String> getAllHeaders() { return mHeaders; }

        /**
         * The body as bytes, so signpost can sign form-encoded parameters too.
         */
        @Override
        public InputStream getMessagePayload() throws IOException {
            TypedOutput body = mRequest.getBody();
            // A request without a body gives no payload and no content type.
            if (body == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The whole body is written into memory; the same body object is still passed to the
            // new Request in unwrap.
            body.writeTo(out);
            return new ByteArrayInputStream(out.toByteArray());
        }

        @Override
        public String getContentType() {
            return mRequest.getBody() == null ? null : mRequest.getBody().mimeType();
        }

        @Override
        public Object unwrap() {
            List<Header> headers = new ArrayList<Header>();
            for (Map.Entry<String, String> entry : mHeaders.entrySet()) {
                headers.add(new Header(entry.getKey(), entry.getValue()));
            }
            // mUrl is used, so a URL that signpost changed through setRequestUrl is kept.
            return new Request(mRequest.getMethod(), mUrl, headers, mRequest.getBody());
        }
    }
}
