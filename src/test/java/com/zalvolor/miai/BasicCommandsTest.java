package com.zalvolor.miai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zalvolor.miai.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BasicCommandsTest {
    Host host;

    @Before
    public void start() {
        host = new Host().at(40.758, -73.9855, "1560 Broadway", "New York", "New York", "10036");
        host.launch();
        assertNotNull(host.home());
    }

    @Test
    public void hello() {
        String reply = host.type("Hello");
        System.out.println("REPLY " + reply);
        assertTrue(reply, reply.contains("Hello"));
    }
}
