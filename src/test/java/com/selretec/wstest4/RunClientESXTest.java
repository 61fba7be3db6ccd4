/*
 * Runs the RunClientESX program through ServiceHarness.printed against an inventory file written
 * here. It checks that the printed output lists every host, virtual machine, datastore and network
 * in that inventory. The program gets the inventory path and the address from two system
 * properties, set just before the run. They are cleared in finally so later tests in the same JVM
 * do not see them.
 */
package com.selretec.wstest4;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.MatcherAssert.assertThat;

import com.selretec.service.ServiceHarness;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * RunClientESX against the in-process hypervisor stand-in, answering on 127.0.0.1 from an inventory
 * written here.
 */
public class RunClientESXTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void printsHostsVmsDatastoresAndNetworks() throws Exception {
        File inventory = temp.newFile("inventory.xml");
        // Each datastore url is a freshly created temporary folder, and the password attribute
        // uses XML entity escapes that the parser turns back into angle brackets.
        FileUtils.write(inventory, "<inventory address=\"127.0.0.1\" user=\"root\" password=\"&lt;password&gt;\">\n"
                + " <host name=\"hv-a\" version=\"6.5.0\" numOfCpu=\"8\" memoryMB=\"32768\">\n"
                + "  <datastore name=\"ds-a\" url=\"" + temp.newFolder("ds-a") + "\" capacity=\"107374182400\"/>\n"
                + "  <network name=\"Replication Net\"/>\n"
                + "  <vm name=\"appliance-a\" uuid=\"4216f1b3-0000-0000-0000-0000000000aa\" controllers=\"0\"/>\n"
                + " </host>\n"
                + " <host name=\"hv-b\" version=\"6.7.0\" numOfCpu=\"4\" memoryMB=\"16384\">\n"
                + "  <datastore name=\"ds-b\" url=\"" + temp.newFolder("ds-b") + "\" capacity=\"53687091200\"/>\n"
                + "  <network name=\"VM Network B\"/>\n"
                + "  <vm name=\"web-b\" uuid=\"4216f1b3-0000-0000-0000-0000000000bb\" controllers=\"0 1\"/>\n"
                + " </host>\n"
                + "</inventory>\n", StandardCharsets.UTF_8);
        System.setProperty("vim.inventory", inventory.getPath());
        System.setProperty("wstest4.esx.address", "127.0.0.1");
        String output;
        try {
            output = ServiceHarness.printed(RunClientESX.class);
        } finally {
            System.clearProperty("vim.inventory");
            System.clearProperty("wstest4.esx.address");
        }
        // Each name must appear as a whole name= line ending in a newline, so a match inside a
        // longer name would not count.
        for (String name : new String[] { "hv-a", "hv-b", "appliance-a", "web-b", "ds-a", "ds-b", "Replication Net", "VM Network B" }) {
            assertThat(output, containsString("name=" + name + "\n"));
        }
        // The output must also show the second VM's uuid and contain done.
        assertThat(output, containsString("uuid=4216f1b3-0000-0000-0000-0000000000bb"));
        assertThat(output, containsString("done"));
    }
}
