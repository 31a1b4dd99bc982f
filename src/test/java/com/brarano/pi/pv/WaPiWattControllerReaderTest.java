/*
 * Checks that iWattController board readings, produced by the driver's power mock mode, reach the
 * cloud broker under P/ with meter id 7, and that a power message published locally on P/solar is
 * relayed as P/8 with m set to 8. Stopping the reader must also end the board's serial reader
 * thread.
 */
package com.brarano.pi.pv;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarano.base.event.EventFactory;
import com.brarano.base.persistence.MeterPurpose;
import com.brarano.base.persistence.MeterType;
import com.brarano.base.spring.WaConfig;
import com.brarano.base.spring.WaMqttClient;
import com.brarano.base.spring.domain.Meter;
import com.brarano.base.util.WaFatalExceptionHandler;
import com.brarano.pi.Hosts;
import com.brarano.pi.WaPiMqttClient;

import org.junit.jupiter.api.Test;

/**
 * An iWattController (meter 7) as runMeasurement joins it: the board answers through the driver's
 * power mock mode, the local broker is the stand-in on 1883.
 */
class WaPiWattControllerReaderTest {

    private static Meter meter(long id, MeterType type, MeterPurpose purpose) {
        Meter meter = new Meter();
        meter.setId(id);
        meter.setType(type);
        meter.setPurpose(purpose);
        return meter;
    }

    @Test
    void boardReadingsAndLocalPowerMessagesReachTheCloud() throws Exception {
        WaConfig.setSystemType(WaConfig.SystemType.PI, 7);
        EventFactory.init();
        // Set before the reader is built so that the board answers with the fixed mock power
        // values asserted below.
        IWattMeterDriver.getInstance(IWattMeterDriver.MOCK_MODE_POWER);
        WaMqttClient sender = WaMqttClient.getMqttClient();
        try (Hosts.Messages cloud = new Hosts.Messages(Hosts.CLOUD, "P/#")) {
            WaPiWattControllerReader reader = new WaPiWattControllerReader(meter(7, MeterType.iWattController, MeterPurpose.Usage),
                    "DEV", sender, new WaPiMqttClient("tcp://localhost:" + Hosts.LOCAL), new WaFatalExceptionHandler());
            reader.startReading();
            String power = cloud.await(m -> m.startsWith("P/240AC4D2CE90 {\"cid\":\"PW3P\""), 10);
            assertTrue(power.contains("\"m\":7,\"w\":[344619,254045,356995]"), power);

            // Meter 8 is registered before the publish so that the P/solar message, sent with m 0,
            // has a meter to be relayed for.
            IWattMeterMqttReader.init(meter(8, MeterType.iWattMeter, MeterPurpose.Pv), sender);
            Hosts.Messages.publish(Hosts.LOCAL, "P/solar", "{\"cid\":\"PW3P\",\"ts\":1797526186889,\"m\":0,\"w\":[100,200,300],\"var\":[0,0,0],\"va\":[0,0,0],\"cp\":[90000,90000,90000],\"u\":[23000,23000,23000],\"i\":[1,1,1]}");
            cloud.await(m -> m.startsWith("P/8 {\"cid\":\"PW3P\"") && m.contains("\"m\":8,\"w\":[100,200,300]"), 10);
            // The thread is fetched before stopReading and then joined for up to 5000 ms, so the
            // assertion requires stopReading to end it.
            IWattMeterSerialReader board = IWattMeterSerialReader.getInstance();
            reader.stopReading();
            board.join(5000);
            assertFalse(board.isAlive());
        }
    }
}
