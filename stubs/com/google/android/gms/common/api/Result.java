// Stand-in for gms common api (play-services-base): a result that carries a Status.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
