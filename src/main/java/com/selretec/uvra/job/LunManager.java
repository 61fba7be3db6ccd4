/*
 * Hands out SCSI bus:unit slots for a job's disks on two machines at once, the shared appliance
 * and the job's own replica, and records them in the job's persisted volume states. assignLuns
 * first collects the slots that the states already hold. It then builds two ordered lists of free
 * slots through freeSlots and pairs each remaining disk with the next entry of each list, writing
 * one new state per disk. Appliance reservations live in one set that outlives every call, so both
 * public methods are synchronized on the instance, while replica slots are tracked only within a
 * call. Reservations made by assignLuns stay until deAllocateLunsFromAppliance is called with the
 * same map.
 */
package com.selretec.uvra.job;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.selretec.vimwrapper.IVimVm;
import com.selretec.vimwrapper.ScsiTuple_Bus_UnitNumber_ControllerKey;
import com.selretec.vimwrapper.VimDiskInfo;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.inject.Singleton;

import org.apache.commons.logging.Log;
import org.datacontract.schemas._2004._07.doubletake_virtualization_contract.UVRAVolumePersistedState;

/**
 * Gives each disk of a job a SCSI slot on the appliance, where the appliance reads and writes the
 * replica's disks, and one on the replica, where the replica boots from them. The appliance is
 * shared by all jobs: a slot given to a job stays reserved here until the job gives its slots back,
 * because the appliance reports a slot as taken only once the disk is attached.
 */
@Singleton
public class LunManager {
    /**
     * Buses 0 to MAX_BUSES-1 are tried for buses that have no controller yet; each such bus yields
     * UNITS_PER_BUS unit numbers minus CONTROLLER_UNIT, which is 15 slots per bus.
     */
    private static final int MAX_BUSES = 4;
    private static final int UNITS_PER_BUS = 16;
    private static final int CONTROLLER_UNIT = 7;

    /**
     * Keys are "bus:unit" strings from slot(). The set is read and changed only inside the
     * synchronized methods, so two jobs assigning at the same time cannot draw the same appliance
     * slot.
     */
    private final Set<String> reservedApplianceSlots = Sets.newHashSet();

    /**
     * Disks that already have a persisted state keep their slots. The others get free slots, the
     * boot disk first, so that it takes the replica's first one: first those of the existing
     * controllers, then those of buses without a controller, which attaching the disk adds.
     */
    public synchronized void assignLuns(VolumePersistedStateMap volumePersistedStateMap, IVimVm applianceVm,
            IVimVm replicaVm, List<VimDiskInfo> disks, Log jobLog) {
        // Built fresh for each call because every job has its own replica VM; only the slots held
        // by this map's states count as taken there.
        Set<String> takenOnReplica = Sets.newHashSet();
        List<VimDiskInfo> unassigned = Lists.newArrayList();
        for (VimDiskInfo disk : disks) {
            UVRAVolumePersistedState state = volumePersistedStateMap.getPersistedStateForVimDiskInfo(disk);
            if (state == null) {
                unassigned.add(disk);
            } else {
                // Adding a slot that is already in the set changes nothing, and adding it again
                // after a release restores the reservation for disks that keep their state.
                reservedApplianceSlots.add(slot(state.getApplianceSCSIBus(), state.getApplianceSCSIUnitNumber()));
                takenOnReplica.add(slot(state.getReplicaVmSCSIBus(), state.getReplicaVmSCSIUnitNumber()));
            }
        }
        Collections.sort(unassigned, new Comparator<VimDiskInfo>() {
            @Override
            public int compare(VimDiskInfo a, VimDiskInfo b) {
                // Reversed Boolean order puts true first: for a boot disk a and a data disk b,
                // FALSE.compareTo(TRUE) is negative, so a sorts ahead. Collections.sort is stable,
                // so data disks keep their input order.
                return Boolean.valueOf(b.isBoot()).compareTo(a.isBoot());
            }
        });

        // Both lists are snapshots taken before the loop. The appliance list excludes slots held
        // by any job, while the replica list excludes only this map's slots.
        Iterator<ScsiTuple_Bus_UnitNumber_ControllerKey> applianceSlots = freeSlots(applianceVm, reservedApplianceSlots);
        Iterator<ScsiTuple_Bus_UnitNumber_ControllerKey> replicaSlots = freeSlots(replicaVm, takenOnReplica);
        // New source unit numbers continue after the states that already exist: with 2 persisted
        // states, the next disks get 2, 3 and so on. The size is read once, before any state is
        // added.
        int sourceUnitNumber = volumePersistedStateMap.getPersistedStateList().size();
        for (VimDiskInfo disk : unassigned) {
            // The check runs once per disk, so when slots run out, the disks handled earlier in
            // this call keep their new states and their appliance reservations.
            if (!applianceSlots.hasNext() || !replicaSlots.hasNext()) {
                throw new IllegalStateException("No free SCSI slot is left for disk " + disk.getVolumeName());
            }
            // The nth unassigned disk gets the nth free slot of each list, so the boot disk takes
            // the first slot on both machines.
            ScsiTuple_Bus_UnitNumber_ControllerKey applianceSlot = applianceSlots.next();
            ScsiTuple_Bus_UnitNumber_ControllerKey replicaSlot = replicaSlots.next();
            UVRAVolumePersistedState state = new UVRAVolumePersistedState();
            state.setDriveName(disk.getUvraVolumePersistedStateKey());
            state.setApplianceSCSIBus(applianceSlot.getBus());
            state.setApplianceSCSIUnitNumber(applianceSlot.getUnitNumber());
            state.setReplicaVmSCSIBus(replicaSlot.getBus());
            state.setReplicaVmSCSIUnitNumber(replicaSlot.getUnitNumber());
            state.setSourceISCSIUnitNumber(sourceUnitNumber++);
            state.setIsSystemDrive(disk.isBoot());
            volumePersistedStateMap.putPersistedStateForVolumeOption(state);
            // Reserved at once, so a later call by this or another job skips the slot even before
            // the disk is attached.
            reservedApplianceSlots.add(slot(applianceSlot.getBus(), applianceSlot.getUnitNumber()));
            jobLog.info("Disk " + disk.getVolumeName() + " gets appliance SCSI slot " + applianceSlot.getBus() + ":"
                    + applianceSlot.getUnitNumber() + " and replica SCSI slot " + replicaSlot.getBus() + ":"
                    + replicaSlot.getUnitNumber());
        }
    }

    /**
     * Releases the appliance slots of the job's disks. The persisted states keep their numbers:
     * the replica still uses its slots.
     */
    public synchronized void deAllocateLunsFromAppliance(VolumePersistedStateMap volumePersistedStateMap, Log jobLog) {
        for (UVRAVolumePersistedState state : volumePersistedStateMap.getPersistedStateList()) {
            // Removing a slot that is not reserved does nothing, so a second call, or a map
            // without states, leaves the set unchanged.
            reservedApplianceSlots.remove(slot(state.getApplianceSCSIBus(), state.getApplianceSCSIUnitNumber()));
            jobLog.info("Released appliance SCSI slot " + state.getApplianceSCSIBus() + ":"
                    + state.getApplianceSCSIUnitNumber());
        }
    }

    /**
     * Returns slots in a fixed order: first those the VM reports free on its controllers, then
     * every unit of each bus without a controller, from bus 0 up. Synthesized slots carry
     * controller key -1 because no controller exists for them yet. Example: with a controller only
     * on bus 0, buses 1 to 3 each add units 0-6 and 8-15, 45 slots in all.
     */
    private static Iterator<ScsiTuple_Bus_UnitNumber_ControllerKey> freeSlots(IVimVm vm, Set<String> taken) {
        List<ScsiTuple_Bus_UnitNumber_ControllerKey> result = Lists.newArrayList();
        for (ScsiTuple_Bus_UnitNumber_ControllerKey free : vm.computeAvailableScsiSlots()) {
            if (!taken.contains(slot(free.getBus(), free.getUnitNumber()))) {
                result.add(free);
            }
        }
        Set<Integer> busesWithController = Sets.newHashSet();
        for (ScsiTuple_Bus_UnitNumber_ControllerKey controller : vm.retrieveScsiControllersInfo()) {
            busesWithController.add(controller.getBus());
        }
        for (int bus = 0; bus < MAX_BUSES; bus++) {
            if (busesWithController.contains(bus)) {
                continue;
            }
            for (int unit = 0; unit < UNITS_PER_BUS; unit++) {
                // The taken check matters here too: an appliance slot reserved for another job can
                // sit on a bus whose controller has not been created yet.
                if (unit != CONTROLLER_UNIT && !taken.contains(slot(bus, unit))) {
                    result.add(new ScsiTuple_Bus_UnitNumber_ControllerKey(bus, unit, -1));
                }
            }
        }
        return result.iterator();
    }

    /**
     * Builds the set key; bus 1 unit 3 gives "1:3". The colon keeps bus 1 unit 13 apart from bus
     * 11 unit 3.
     */
    private static String slot(int bus, int unit) {
        return bus + ":" + unit;
    }
}
