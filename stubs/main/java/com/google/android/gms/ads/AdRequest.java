package com.google.android.gms.ads;

/** Stand-in for an ad request of the mobile ads library; it carries nothing here. */
public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
