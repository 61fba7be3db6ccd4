/*
 * Checks how LunManager gives a job's disks SCSI slots on the appliance and on the replica virtual
 * machine, keeping the result per job in a VolumePersistedStateMap. The virtual machines are
 * dynamic proxies that answer only the controller and free-slot queries, always with the same
 * lists, so any separation between jobs must come from LunManager's own bookkeeping. Results are
 * read back as "applianceBus:unit replicaBus:unit systemDrive" strings and compared after each
 * assignment, reassignment and release.
 */
package com.selretec.uvra.job;

import static org.junit.Assert.assertEquals;

import com.google.common.collect.Lists;
import com.selretec.uvra.domain.UvraDaoImpl;
import com.selretec.vimwrapper.IVimVm;
import com.selretec.vimwrapper.ScsiTuple_Bus_UnitNumber_ControllerKey;
import com.selretec.vimwrapper.VimDiskInfo;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.datacontract.schemas._2004._07.doubletake_virtualization_contract.UVRAVolumePersistedState;
import org.junit.Test;

public class LunManagerTest {
    private static final Log log = LogFactory.getLog(LunManagerTest.class);

    /**
     * The appliance, with its own disk on 0:0, has 0:1 and 0:2 free; the replicas have all of bus
     * 0. Slots given to one job stay out of another's reach until the first gives them back, even
     * though the appliance still reports them free; when bus 0 has none left, bus 1 is used.
     */
    @Test
    public void givesDisksFreeSlotsAndKeepsJobsApart() throws Exception {
        LunManager lunManager = new LunManager();
        IVimVm appliance = vmWithFreeUnitsOnBus0(1, 2);

        VolumePersistedStateMap jobA = new VolumePersistedStateMap(UvraDaoImpl.blankJobInfo());
        List<VimDiskInfo> disksA = Arrays.asList(disk("data", false), disk("root", true));
        lunManager.assignLuns(jobA, appliance, freshReplica(), disksA, log);
        // The boot disk, listed second, still takes the first free slots on both sides: appliance
        // 0:1, replica 0:0.
        assertEquals("0:1 0:0 true", slots(jobA, disksA.get(1)));
        // The data disk follows with the next slots: appliance 0:2, replica 0:1.
        assertEquals("0:2 0:1 false", slots(jobA, disksA.get(0)));

        VolumePersistedStateMap jobB = new VolumePersistedStateMap(UvraDaoImpl.blankJobInfo());
        VimDiskInfo diskB = disk("root", true);
        lunManager.assignLuns(jobB, appliance, freshReplica(), Arrays.asList(diskB), log);
        // Job B cannot have 0:1 or 0:2, held by job A although the proxy still lists them free, so
        // its disk lands on appliance bus 1 at unit 0; its replica is a separate machine, so 0:0
        // is available there.
        assertEquals("1:0 0:0 true", slots(jobB, diskB));

        // Assigning job A again keeps its two states and its original slots instead of adding new
        // ones.
        lunManager.assignLuns(jobA, appliance, freshReplica(), disksA, log);
        assertEquals(2, jobA.getPersistedStateList().size());
        assertEquals("0:1 0:0 true", slots(jobA, disksA.get(1)));

        // Releasing job A's appliance slots makes 0:1 the first free slot again, as job C's disk
        // shows.
        lunManager.deAllocateLunsFromAppliance(jobA, log);
        VolumePersistedStateMap jobC = new VolumePersistedStateMap(UvraDaoImpl.blankJobInfo());
        VimDiskInfo diskC = disk("root", true);
        lunManager.assignLuns(jobC, appliance, freshReplica(), Arrays.asList(diskC), log);
        assertEquals("0:1 0:0 true", slots(jobC, diskC));
    }

    /**
     * Looks the state up through the disk's persisted state key, so the disk objects must be the
     * ones given to assignLuns.
     */
    private static String slots(VolumePersistedStateMap map, VimDiskInfo disk) {
        UVRAVolumePersistedState state = map.getPersistedStateForVimDiskInfo(disk);
        return state.getApplianceSCSIBus() + ":" + state.getApplianceSCSIUnitNumber() + " " + state.getReplicaVmSCSIBus()
                + ":" + state.getReplicaVmSCSIUnitNumber() + " " + state.isIsSystemDrive();
    }

    private static VimDiskInfo disk(String name, boolean boot) {
        VimDiskInfo disk = new VimDiskInfo();
        disk.setVolumeName(name);
        // The key is built from the name, so every disk of a job maps to its own state entry.
        disk.setUvraVolumePersistedStateKey("contextpath={" + name + "}");
        disk.setBoot(boot);
        return disk;
    }

    private static IVimVm freshReplica() {
        // Units 0 to 15 except 7, the unit carried by the controller tuple the proxy reports.
        return vmWithFreeUnitsOnBus0(0, 1, 2, 3, 4, 5, 6, 8, 9, 10, 11, 12, 13, 14, 15);
    }

    /**
     * A virtual machine with one SCSI controller, on bus 0, that reports the given units free.
     */
    private static IVimVm vmWithFreeUnitsOnBus0(final int... units) {
        // Every call goes to one handler, which decides by method name alone, whatever the
        // arguments.
        return (IVimVm) Proxy.newProxyInstance(IVimVm.class.getClassLoader(), new Class<?>[] { IVimVm.class },
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        List<ScsiTuple_Bus_UnitNumber_ControllerKey> result = Lists.newArrayList();
                        if (method.getName().equals("retrieveScsiControllersInfo")) {
                            // A single controller on bus 0 with unit 7 and key 1000.
                            result.add(new ScsiTuple_Bus_UnitNumber_ControllerKey(0, 7, 1000));
                        } else if (method.getName().equals("computeAvailableScsiSlots")) {
                            // The same free units are reported on every call, whatever has been
                            // assigned so far.
                            for (int unit : units) {
                                result.add(new ScsiTuple_Bus_UnitNumber_ControllerKey(0, unit, 1000));
                            }
                        } else {
                            // Any other method fails the test, so assignLuns is held to these two
                            // queries.
                            throw new UnsupportedOperationException(method.getName());
                        }
                        return result;
                    }
                });
    }
}
