/*
 * Builds Android platform builders and value objects, each call returning a new instance from its
 * public constructor with no shared state, while three empty methods sit alongside.
 */
package androidx.tracing;

import android.adservices.measurement.DeletionRequest;
import android.adservices.measurement.WebSourceParams;
import android.adservices.topics.GetTopicsRequest;
import android.app.job.JobInfo;
import android.net.Uri;
import android.webkit.TracingConfig;

/**
 * Static factories for platform API builders, plus a few empty methods.
 */
public final class ApiModelOutline {

  public static DeletionRequest.Builder newDeletionRequestBuilder() {
    return new DeletionRequest.Builder();
  }

  /**
   * The URI goes unchanged to the builder's constructor; no check happens here.
   */
  public static WebSourceParams.Builder newWebSourceParamsBuilder(Uri registrationUri) {
    return new WebSourceParams.Builder(registrationUri);
  }

  public static GetTopicsRequest.Builder newGetTopicsRequestBuilder() {
    return new GetTopicsRequest.Builder();
  }

  public static void noOp() {}

  /**
   * Both arguments pass straight to the constructor, which reads flags as a
   * JobInfo.TriggerContentUri bit mask.
   */
  public static JobInfo.TriggerContentUri newTriggerContentUri(Uri uri, int flags) {
    return new JobInfo.TriggerContentUri(uri, flags);
  }

  public static TracingConfig.Builder newTracingConfigBuilder() {
    return new TracingConfig.Builder();
  }

  /**
   * Like noOp, this and noOpTwo have empty bodies, so calling them has no effect.
   */
  public static void noOpOne() {}

  public static void noOpTwo() {}
}
