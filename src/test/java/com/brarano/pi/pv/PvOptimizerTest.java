package com.brarano.pi.pv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarano.base.event.EventFactory;
import com.brarano.base.event.PowerSingleEvent;
import com.brarano.base.event.SlopeEvent;
import com.brarano.base.persistence.MeterCategory;
import com.brarano.base.persistence.MeterPurpose;
import com.brarano.base.spring.domain.Device;
import com.brarano.base.spring.domain.Meter;
import com.brarano.base.spring.domain.Relay;
import com.brarano.base.spring.domain.Switch;
import com.brarano.base.spring.pv.DeviceTwin;
import com.brarano.base.spring.pv.DeviceTwin.Demand;
import com.brarano.base.spring.pv.DeviceTwinCache;
import com.brarano.base.spring.pv.PvOptimizer;
import com.brarano.pi.WaPiConfig;
import com.google.gson.Gson;

import java.nio.file.Path;
import java.sql.Time;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The optimizer's rules and the device twin strategies, with relays that only keep their state. */
class PvOptimizerTest {
    private static final AtomicLong DEVICES = new AtomicLong(9000);
    private static final long NOON = ZonedDateTime.of(2026, 6, 1, 12, 0, 0, 0, ZoneId.of("CET")).toInstant().toEpochMilli();
    private static final long LATE_EVENING = ZonedDateTime.of(2026, 6, 1, 23, 0, 0, 0, ZoneId.of("CET")).toInstant().toEpochMilli();
    private PvOptimizer optimizer;

    /** A relay that takes every state it is set to, as a device that answers at once. */
    private static class Recorder extends GenericRelay {
        int calls = 0;

        Recorder(Switch switc, Relay relay, DeviceTwin twin) {
            super(switc, relay, twin);
        }

        @Override
        public void setState(boolean state) {
            calls++;
            setRealState(System.currentTimeMillis(), state);
        }

        @Override
        public String getRelaySelector() {
            return "recorder-" + relay.getRelay();
        }
    }

    private static Recorder relay(float watt, long deviceType, String mode, String priority, Boolean state) {
        long id = DEVICES.incrementAndGet();
        Device device = new Gson().fromJson("{\"id\":" + id + ", \"name\":\"d" + id + "\", \"watt\":" + watt
                + ", \"deviceType\":{\"id\":" + deviceType + "}}", Device.class);
        Relay relay = new Gson().fromJson("{\"relay\":0, \"device\":" + id + ", \"mode\":\"" + mode + "\", \"priority\":\"" + priority + "\","
                + " \"lowTemp\":40.0, \"lowTempWatt\":" + watt + ", \"highTemp\":60.0, \"highTempWatt\":" + (2 * watt) + "}", Relay.class);
        Switch switc = new Gson().fromJson("{\"id\":" + id + "}", Switch.class);
        Recorder recorder = new Recorder(switc, relay, DeviceTwinCache.deviceTwinFactory(device, relay));
        if (state != null) {
            recorder.setRealState(0, state);
        }
        return recorder;
    }

    private Recorder add(Recorder relay) {
        optimizer.addSwitch(relay);
        return relay;
    }

    private void power(long ts, float production, float usage) throws Exception {
        optimizer.eventArrived(new PowerSingleEvent(ts, 2, production, MeterCategory.Production));
        float phase = usage / 3;
        Map<String, Object> pw3p = new ObjectMapper().readValue("{\"cid\":\"PW3P\",\"ts\":" + ts + ",\"m\":1,\"w\":[" + (int) (phase * 100) + "," + (int) (phase * 100) + ","
                + (int) (phase * 100) + "],\"var\":[0,0,0],\"va\":[0,0,0],\"cp\":[0,0,0],\"u\":[0,0,0],\"i\":[0,0,0]}", new TypeReference<HashMap<String, Object>>() {});
        optimizer.eventArrived(EventFactory.createEvent(pw3p));
    }

    @BeforeEach
    void newOptimizer() {
        DeviceTwinCache.clear(); // twins of earlier runs must not come back from ./wa-db
        EventFactory.init();
        Meter usageMeter = new Meter();
        usageMeter.setId(1L);
        usageMeter.setPurpose(MeterPurpose.Usage);
        optimizer = new PvOptimizer(null, null, usageMeter);
    }

    @Test
    void overproductionSwitchesTheDeviceThatFitsBest() throws Exception {
        Recorder small = add(relay(1000, -1, "AUTO", "C", false));
        Recorder large = add(relay(1200, -1, "AUTO", "C", false));
        power(NOON, 1800, 500);
        optimizer.optimize();
        assertTrue(large.getState());
        assertFalse(small.getState());
    }

    @Test
    void overproductionForTwoDevicesSwitchesThemOneCallAfterTheOther() throws Exception {
        Recorder first = add(relay(1000, -1, "AUTO", "C", false));
        Recorder second = add(relay(1200, -1, "AUTO", "C", false));
        power(NOON, 3000, 500);
        optimizer.optimize();
        assertTrue(first.getState() ^ second.getState());
        optimizer.optimize();
        assertTrue(first.getState() && second.getState());
    }

    @Test
    void twentyPercentOverUsageIsAcceptedBeyondItDevicesGoOff() throws Exception {
        Recorder heater = add(relay(1000, -1, "AUTO", "C", true));
        power(NOON, 1000, 1100);
        optimizer.optimize();
        assertEquals(0, heater.calls);
        power(NOON, 1000, 1500);
        optimizer.optimize();
        assertFalse(heater.getState());
    }

    @Test
    void fixedModesAndManualRelays() throws Exception {
        Recorder on = add(relay(500, -1, "ON", "C", false));
        Recorder off = add(relay(500, -1, "OFF", "C", true));
        Recorder manual = add(relay(500, -1, "MAN", "C", null));
        power(NOON, 0, 300);
        optimizer.optimize();
        assertTrue(on.getState());
        assertFalse(off.getState());
        assertNull(manual.getState());
        assertEquals(0, manual.calls);
    }

    @Test
    void switchOffPeriodAcrossMidnight() throws Exception {
        Recorder pump = relay(500, -1, "AUTO", "A", true);
        pump.relay.setSwitchOffFrom(Time.valueOf("22:00:00"));
        pump.relay.setSwitchOffTo(Time.valueOf("06:00:00"));
        add(pump);
        power(LATE_EVENING, 0, 300);
        optimizer.optimize();
        assertFalse(pump.getState());
        power(NOON, 2000, 300);
        optimizer.optimize();
        assertTrue(pump.getState());
    }

    @Test
    void slopeOfARelaysDeviceReachesItsTwin() {
        Recorder boiler = add(relay(1000, 5, "AUTO", "A", false));
        SlopeEvent up = new SlopeEvent(NOON, 1, 1, 1500, 0, 1000, SlopeEvent.UP, 1500);
        up.setDevice(boiler.getDeviceTwin().getDeviceId());
        optimizer.eventArrived(up);
        // 1000 W at 40 and 2000 W at 60 degrees: 1500 W is 50 degrees, less 1 % for the up slope
        assertEquals(49.5f, boiler.getDeviceTwin().getTwinTemp(), 0.01f);
    }

    @Test
    void switchChangeWithARevokedKeyDoesNotHoldUpTheEventsBehindIt(@TempDir Path dir) throws Exception {
        WaPiConfig config = new WaPiConfig(new String[] {"-c", dir.resolve("wa-pi.properties").toString(), "meter=1"});
        config.setEnvironment("DEV");
        config.setApiKey("revoked-key");
        SwitchCache.init(config, optimizer);
        Recorder boiler = add(relay(1000, 5, "AUTO", "A", false));
        SlopeEvent up = new SlopeEvent(NOON, 1, 1, 1500, 0, 1000, SlopeEvent.UP, 1500);
        up.setDevice(boiler.getDeviceTwin().getDeviceId());
        Map<String, Object> change = new ObjectMapper().readValue("{\"cid\":\"ENCH\", \"ts\":1797526339657, \"meter\":1, \"entity\":\"SWITCH\","
                + " \"crud\":\"UPDATE\", \"pkey\":10}", new TypeReference<HashMap<String, Object>>() {});
        SwitchCache.getInstance().eventArrived("M/1/change", EventFactory.createEvent(change)); // the backend answers 401
        SwitchCache.getInstance().eventArrived("M/1/slope", up);
        for (int i = 0; i < 50 && boiler.getDeviceTwin().getTwinTemp() == null; i++) {
            Thread.sleep(100);
        }
        assertEquals(49.5f, boiler.getDeviceTwin().getTwinTemp(), 0.01f);
    }

    @Test
    void twinStrategies() {
        DeviceTwin boiler = relay(1000, 5, "AUTO", "C", false).getDeviceTwin();
        assertEquals(Demand.ON, boiler.computeState(NOON, 0));
        assertEquals(Demand.WANTED, boiler.computeState(NOON, 1000));
        boiler.setTwinTemp(50f);
        assertEquals(Demand.OFF, boiler.computeState(NOON + 60_000, 0));
        assertEquals(Demand.ON, boiler.computeState(NOON + 360_000, 0));
        boiler.setTwinState(Demand.OFF);
        boiler.setTwinTemp(35f);
        assertEquals(Demand.ON, boiler.computeState(NOON + 400_000, 0));

        assertEquals(Demand.WANTED, relay(11000, 30, "AUTO", "A", false).getDeviceTwin().computeState(NOON, 1000));
        assertEquals(Demand.OFF, relay(11000, 30, "AUTO", "B", false).getDeviceTwin().computeState(NOON, 1000));
        assertEquals(Demand.WANTED, relay(2000, -1, "AUTO", "A", false).getDeviceTwin().computeState(NOON, 1500));
        assertEquals(Demand.OFF, relay(2000, -1, "AUTO", "B", false).getDeviceTwin().computeState(NOON, 1500));

        Device bare = new Gson().fromJson("{\"id\":" + DEVICES.incrementAndGet() + ", \"name\":\"bare\"}", Device.class);
        DeviceTwin twin = DeviceTwinCache.deviceTwinFactory(bare, new Gson().fromJson("{\"relay\":0, \"device\":" + bare.getId() + ", \"mode\":\"AUTO\"}", Relay.class));
        assertEquals(0f, twin.getPerPhaseDeviceWatt());
        assertEquals(1f, twin.getPriorityMultiplier());
    }
}
