package com.ironsource.appmanager.analytics;

import android.util.SparseArray;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The one entry for analytics: every report is handed to each AnalyticsReporter added (see
 * ReporterSetup, which adds the backends that remote config switches on). Extras keep every
 * dimension; only user dimensions go just to reporters whose dimension mask has that
 * index's bit.
 */
public class AnalyticsTracker {

    /**
     * The custom dimension that setUserId sets; error hits carry their flow in the same index.
     */
    private static final int USER_ID_DIMENSION = 1;

    private static final AnalyticsTracker INSTANCE = new AnalyticsTracker();

    private final List<AnalyticsReporter> reporters = new CopyOnWriteArrayList<>();

    public static AnalyticsTracker getInstance() {
        return INSTANCE;
    }

    public void addReporter(AnalyticsReporter reporter) {
        reporters.add(reporter);
    }

    public void reportError(ErrorInfo errorInfo) {
        for (AnalyticsReporter reporter : reporters) {
            reporter.reportError(errorInfo);
        }
    }

    public void reportConversion(String event, String product, String category, String type, String position,
                                 boolean isIneligibleToInstall, SparseArray<String> extras) {
        for (AnalyticsReporter reporter : reporters) {
            reporter.reportConversion(event, product, category, type, position, isIneligibleToInstall, extras);
        }
    }

    public void reportFunnelEvent(FunnelStep funnelStep) {
        for (AnalyticsReporter reporter : reporters) {
            reporter.reportFunnelEvent(funnelStep);
        }
    }

    public void reportUiEvent(String action, String label) {
        for (AnalyticsReporter reporter : reporters) {
            reporter.reportUiEvent(action, label);
        }
    }

    public void reportTechnicalEvent(String action, String label) {
        for (AnalyticsReporter reporter : reporters) {
            reporter.reportTechnicalEvent(action, label);
        }
    }

    public void reportUserEvent(String action, String label) {
        for (AnalyticsReporter reporter : reporters) {
            reporter.reportUserEvent(action, label);
        }
    }

    public void sendScreenView(String screenName, SparseArray<String> extras) {
        for (AnalyticsReporter reporter : reporters) {
            reporter.sendScreenView(screenName, extras);
        }
    }

    /**
     * A self-update event.
     */
    public void reportEvent(String event, String product, SparseArray<String> extras) {
        for (AnalyticsReporter reporter : reporters) {
            reporter.reportSelfUpdateEvent(event, product, extras);
        }
    }

    public void setUserId(String userId) {
        setUserDimension(USER_ID_DIMENSION, userId);
    }

    public void setUserDimension(int index, String value) {
        for (AnalyticsReporter reporter : reporters) {
            if ((reporter.getDimensionMask() & (1 << index)) != 0) {
                reporter.setUserDimension(index, value);
            }
        }
    }

    /**
     * An error report: error is the action, errorInfo the label, flow dimension 1, and extras
     * further dimensions by index.
     */
    public static class ErrorInfo {
        public final String error;
        public final String errorInfo;
        public final String flow;
        public final SparseArray<String> extras = new SparseArray<>();

        public ErrorInfo(String error, String errorInfo, String flow) {
            this.error = error;
            this.errorInfo = errorInfo;
            this.flow = flow;
        }

        public void addExtras(SparseArray<String> moreExtras) {
            for (int i = 0; i < moreExtras.size(); i++) {
                extras.put(moreExtras.keyAt(i), moreExtras.valueAt(i));
            }
        }
    }

    /**
     * One step of the OOBE product funnel, with an optional label, value and extra dimensions.
     */
    public static class FunnelStep {
        private final String step;
        private final String label;
        private final Long value;
        private final SparseArray<String> extras;

        private FunnelStep(String step, String label, Long value, SparseArray<String> extras) {
            this.step = step;
            this.label = label;
            this.value = value;
            this.extras = extras;
        }

        public String getStep() {
            return step;
        }

        public String getLabel() {
            return label;
        }

        public Long getValue() {
            return value;
        }

        public SparseArray<String> getExtras() {
            return extras;
        }

        public static class FunnelStepBuilder {
            private final String step;
            private String label;
            private Long value;
            private SparseArray<String> extras;

            public FunnelStepBuilder(String step) {
                this.step = step;
            }

            public FunnelStepBuilder setLabel(String label) {
                this.label = label;
                return this;
            }

            public FunnelStepBuilder setValue(long value) {
                this.value = value;
                return this;
            }

            public FunnelStepBuilder setExtras(SparseArray<String> extras) {
                this.extras = extras;
                return this;
            }

            public FunnelStep build() {
                return new FunnelStep(step, label, value, extras);
            }
        }
    }
}
