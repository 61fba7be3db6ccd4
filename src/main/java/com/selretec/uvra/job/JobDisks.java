/*
 * Holds a job's disks in two lists, split by whether each disk already exists, and answers queries
 * over them. Disks enter only through add, which also records a disk with volume name "/boot" as
 * the boot volume. conditionallyForceBootVolume, called after the disks are added, falls back to
 * the first "/" disk and marks it boot. The filter queries choose a source list by DiskOrigin,
 * keep the disks whose block device type matches any requested type, and return a new list in
 * stored order. A DatastoreLookup filled through addDatastoreLookup is handed out only as a clone.
 */
package com.selretec.uvra.job;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.selretec.vimwrapper.VimDiskInfo;
import com.selretec.vimwrapper.VimDiskInfo.BlockDeviceType;

import java.util.List;

public class JobDisks
{
    /**
     * Disks to be created, appended by add in call order, so every query lists them in that order.
     */
    private List<VimDiskInfo> createDisks = Lists.newLinkedList();
    private List<VimDiskInfo> preExistingDisks = Lists.newLinkedList();
    /**
     * The last disk added with volume name "/boot", or the "/" disk chosen by the fallback; null
     * until one of these is found.
     */
    private VimDiskInfo bootVolume;

    private DatastoreLookup datastoreLookup = new DatastoreLookup();

    public List<VimDiskInfo> getCreateDisks()
    {
        // Returns a new list so callers can't change the stored list, though the disk objects
        // inside it are shared.
        return Lists.newArrayList(this.createDisks);
    }

    public List<VimDiskInfo> getPreExistingDisks()
    {
        return Lists.newArrayList(this.preExistingDisks);
    }

    public List<VimDiskInfo> getCreateAndPreExistingDisks()
    {
        // Create disks come first, then pre-existing ones; the capacity is set to the sum of both
        // sizes so the list never has to grow.
        List<VimDiskInfo> result = Lists.newArrayListWithCapacity(this.createDisks.size() + this.preExistingDisks.size());
        result.addAll(this.createDisks);
        result.addAll(this.preExistingDisks);
        return result;
    }

    public void addDatastoreLookup(String virtualDiskPath, String datastoreName)
    {
        this.datastoreLookup.put(virtualDiskPath, datastoreName);
    }

    public DatastoreLookup cloneDatastoreLookup()
    {
        return this.datastoreLookup.clone();
    }

    public void add(VimDiskInfo vdi)
    {
        if (vdi.isPreExisting())
        {
            this.preExistingDisks.add(vdi);
        }
        else
        {
            this.createDisks.add(vdi);
        }
        // A later "/boot" disk replaces an earlier one, whichever list either went into.
        if (vdi.getVolumeName().equals("/boot"))
        {
            this.bootVolume = vdi;
        }
    }

    public void conditionallyForceBootVolume()
    {
        // Acts only when no "/boot" disk was added; calling this before the disks are added leaves
        // the boot volume null, and a "/" disk added afterwards is not picked up.
        if (this.bootVolume == null)
        {
            forceRootDirToBeBootVolume();
        }
    }

    private void forceRootDirToBeBootVolume()
    {
        // Searches create disks before pre-existing ones and stops at the first "/"; if none
        // matches, the boot volume stays null. The copied list holds the same objects, so setBoot
        // changes the stored disk.
        for (VimDiskInfo vdi : getCreateAndPreExistingDisks())
        {
            if (vdi.getVolumeName().equals("/"))
            {
                vdi.setBoot(true);
                this.bootVolume = vdi;
                break;
            }
        }
    }

    public VimDiskInfo getBootVolume()
    {
        return this.bootVolume;
    }

    private List<VimDiskInfo> getAllDisks()
    {
        return getCreateAndPreExistingDisks();
    }

    private Predicate<VimDiskInfo> isBlockDeviceType(final BlockDeviceType blockDeviceType)
    {
        final Predicate<VimDiskInfo> blockDeviceTypeMatches = new Predicate<VimDiskInfo>()
        {
            @Override
            public boolean apply(VimDiskInfo disk)
            {
                return disk.getBlockDeviceType() == blockDeviceType;
            }
        };
        return blockDeviceTypeMatches;
    }

    private List<VimDiskInfo> filterDisks(DiskOrigin diskOrigin, BlockDeviceType... blockDeviceType) throws Exception
    {
        final List<BlockDeviceType> blockTypeList = Lists.newArrayList(blockDeviceType);

        Function<BlockDeviceType, Predicate<VimDiskInfo>> predicateize = new Function<BlockDeviceType, Predicate<VimDiskInfo>>()
        {
            @Override
            public Predicate<VimDiskInfo> apply(BlockDeviceType expected)
            {
                return isBlockDeviceType(expected);
            }
        };

        // Builds one equality predicate per requested type and ORs them, so PARTITION plus
        // LVM_PHYSICAL keeps a disk of either type; with no types given, nothing matches and the
        // result is empty.
        Predicate<VimDiskInfo> matchesAny = Predicates.or(Iterables.transform(blockTypeList, predicateize));

        List<VimDiskInfo> inputs = null;
        switch (diskOrigin)
        {
            case Create:
                inputs = this.createDisks;
                break;
            case PreExisting:
                inputs = this.preExistingDisks;
                break;
            case CreateOrPreExisting:
                inputs = getAllDisks();
                break;
            default:
                // Reached for any origin other than the three handled above.
                throw new IllegalStateException("Unexpected disk origin type requested in query: " + diskOrigin);
        }

        // Iterables.filter is lazy, so its output is copied into a new list that keeps the source
        // order.
        return Lists.newArrayList(Iterables.filter(inputs, matchesAny));
    }

    public List<VimDiskInfo> getPartitions(DiskOrigin diskOrigin) throws Exception
    {
        return filterDisks(diskOrigin, BlockDeviceType.PARTITION);
    }

    public List<VimDiskInfo> getLvmPhysicals(DiskOrigin diskOrigin) throws Exception
    {
        return filterDisks(diskOrigin, BlockDeviceType.LVM_PHYSICAL);
    }

    public List<VimDiskInfo> getLvmLogicals(DiskOrigin diskOrigin) throws Exception
    {
        return filterDisks(diskOrigin, BlockDeviceType.LVM_LOGICAL);
    }

    public List<VimDiskInfo> getVmdkBacked(DiskOrigin diskOrigin) throws Exception
    {
        // The result order follows the stored disks, not the order of the types passed in, so this
        // gives the same list as getBlockDevices.
        return filterDisks(diskOrigin, BlockDeviceType.PARTITION, BlockDeviceType.LVM_PHYSICAL);
    }

    public List<VimDiskInfo> getExposed(DiskOrigin diskOrigin) throws Exception
    {
        return filterDisks(diskOrigin, BlockDeviceType.PARTITION, BlockDeviceType.LVM_LOGICAL);
    }

    public VimDiskInfo findLvmPhysicalBoot() throws Exception
    {
        // Searches both lists, create disks first, and returns the first LVM physical disk flagged
        // as boot, or null if there is none.
        List<VimDiskInfo> lvmPhysicalCreates = getLvmPhysicals(DiskOrigin.CreateOrPreExisting);
        for (VimDiskInfo di : lvmPhysicalCreates)
        {
            if (di.isBoot())
            {
                return di;
            }
        }
        return null;
    }

    public List<VimDiskInfo> getBlockDevices(DiskOrigin diskOrigin) throws Exception
    {
        return filterDisks(diskOrigin, BlockDeviceType.LVM_PHYSICAL, BlockDeviceType.PARTITION);
    }
}
