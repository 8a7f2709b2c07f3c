/*
 * Holds a process-wide transport component, built once by initialize, and hands out its
 * TransportRuntime; getInstance fails if initialize has not run. send stamps each event with
 * wall-clock and uptime times, its code and its encoded payload, and gives it to the event store
 * on a context carrying the event's priority. createScheduledEvent builds an event for a
 * descriptor's backend name and extras with its encodings, defaulting to proto.
 */
package unnamed;

import android.content.Context;

import java.util.Collections;
import java.util.Set;

public class TransportRuntime implements TransportInternal {
    /**
     * volatile so the double-checked initialize publishes the built component to other threads.
     */
    public static volatile TransportComponent component = null;
    public final Clock wallClock;
    public final Clock uptimeClock;
    public final EventStore eventStore;
    public final SchedulerConfig schedulerConfig;

    public TransportRuntime(
            Clock wallClock,
            Clock clock,
            EventStore eventStore,
            SchedulerConfig schedulerConfig,
            ComponentInitializer initializer) {
        this.wallClock = wallClock;
        this.uptimeClock = clock;
        this.eventStore = eventStore;
        this.schedulerConfig = schedulerConfig;
        // The initializer runs as the last step of construction, after all fields are set.
        initializer.initialize();
    }

    public static TransportRuntime getInstance() {
        TransportComponent localRef;
        if ((localRef = component) != null) {
            return localRef.getTransportRuntime();
        } else {
            Checks.fail("Not initialized!");
            return null;
        }
    }

    public static Set<Encoding> encodingsOf(EventDescriptor descriptor) {
        // A provider's set is wrapped read-only, not copied; any other descriptor gets the single
        // proto encoding.
        return descriptor instanceof EncodingProvider
                ? Collections.unmodifiableSet(((EncodingProvider) descriptor).getEncodings())
                : Collections.singleton(Encoding.of("proto"));
    }

    public static void initialize(Context context) {
        // The first call wins: later calls with another context keep the existing component.
        if (component == null) {
            synchronized (TransportRuntime.class) {
                if (component == null) {
                    component = DaggerTransportComponent.builder().setApplicationContext(context).build();
                }
            }
        }
    }

    @Override
    public void send(EventInput input, TransportCallback callback) {
        // The context passed on carries the event's priority in place of the input context's own.
        eventStore.schedule(
                input.getTransportContext().withPriority(input.getEvent().getPriority()),
                buildEventRequest(input),
                callback);
    }

    public SchedulerConfig getSchedulerConfig() {
        return this.schedulerConfig;
    }

    public ScheduledEventBase createScheduledEvent(EventDescriptor descriptor) {
        return new ScheduledEvent(
                encodingsOf(descriptor),
                TransportContextBuilder.builder().setBackendName(descriptor.getName()).setExtras(descriptor.getExtras()).build(),
                this);
    }

    public final EventRequest buildEventRequest(EventInput input) {
        // The wall clock gives the event time and the uptime clock the uptime, both read once per
        // request.
        return EventRequest.builder()
                .setEventMillis(this.wallClock.getTime())
                .setUptimeMillis(this.uptimeClock.getTime())
                .setTransportName(input.getTransportName())
                .setEncodedPayload(new EventEncoding(input.getEncoding(), input.getPayload()))
                .setCode(input.getEvent().getCode())
                .build();
    }
}
