/*
 * Serves a cache of CachedSnap entries held in an indexed collection by running every read and
 * change as a task on one executor. With the injected one-thread pool, only one task touches the
 * collection at a time. Each task loads the collection through SnapshotCacheTasks if it is still
 * null. find and list return clones made by SnapshotHelper, not cached objects. add and remove
 * wait for their task, then queue a save task on the same executor, which writes the collection
 * while the caller moves on.
 */
package com.selretec.uvra.snapshot;

import com.googlecode.cqengine.IndexedCollection;
import com.microsoft.schemas._2003._10.serialization.Guid;
import com.selretec.utils.logging.LoggingManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.inject.Inject;

import org.apache.commons.logging.Log;
import org.datacontract.schemas._2004._07.doubletake_core_contract.SnapshotListOptions;
import org.datacontract.schemas._2004._07.doubletake_core_contract.SnapshotOptions;

public class SnapshotCacheManager {
	/**
	 * Stays null until the first task loads it; within this class only the executor tasks read or
	 * assign it.
	 */
	protected IndexedCollection<CachedSnap> indexedSnaps = null;
	protected SnapshotHelper ssHelper;

    /**
     * The injected constructor builds a one-thread pool, so tasks run in submission order and a
     * save queued after an add runs after that add.
     */
    private ExecutorService executor;
    protected SnapshotCacheTasks cacheTasks;

   private static final Log log = LoggingManager.getStaticLogger(SnapshotCacheManager.class);

   @Inject
   SnapshotCacheManager(SnapshotCacheTasks cacheTasks, SnapshotHelper helper){
        this.executor = Executors.newFixedThreadPool(1);
        this.cacheTasks = cacheTasks;
        this.ssHelper = helper;
    }
   
   /**
    * Uses the given executor instead of building one; the one-at-a-time ordering described above
    * holds only if this executor runs tasks one at a time.
    */
   SnapshotCacheManager(SnapshotCacheTasks cacheTasks, ExecutorService executor, SnapshotHelper helper){
       this.executor = executor;
       this.cacheTasks = cacheTasks;
       this.ssHelper = helper;
   }
   
    static class CallSave implements Callable<Object>{        
        private SnapshotCacheManager scm = null;
              
        CallSave(SnapshotCacheManager scm){
            this.scm = scm;
        }
        
        @Override
        public Object call() throws Exception{
            // Save errors are only logged, because no caller waits on this task's future.
            try{
                this.scm.cacheTasks.save(this.scm.indexedSnaps);
            } catch (Exception ex) {
                log.error("SnapshotCacheManager.save:"+ex.getMessage());
            }
            return null;
		}
    }
    
    /**
     * Submits the save and returns at once; the Future is dropped, so the caller never sees the
     * outcome.
     */
    protected void save(){
        CallSave task = new CallSave(this);
        this.executor.submit(task);
    }    
	
    static class CallFindGuid implements Callable<CachedSnap>{     
        private SnapshotCacheManager scm = null;
        private Guid guid = null;
        
        CallFindGuid(SnapshotCacheManager scm, Guid guidSnap){
            this.scm = scm;
            this.guid = guidSnap;
        }
        
        @Override
        public CachedSnap call() throws Exception{
           // The collection is loaded on first need by whichever task runs first.
           if (this.scm.indexedSnaps == null){
                this.scm.indexedSnaps = this.scm.cacheTasks.load();
            } 
            // Returns a SnapshotHelper clone of the match rather than the cached object itself.
            return this.scm.ssHelper.clone(this.scm.cacheTasks.find(this.scm.indexedSnaps, this.guid));
        }
    }    
    
    /**
     * Blocks until the lookup task has run; a null guid, or any failure including interruption, is
     * logged and yields null instead of an exception.
     */
    public CachedSnap find(Guid guidSnap){
        if (guidSnap == null){
            log.error("SnapshotCacheManager.find: null");
            return null;
        }
        
        try{
            CallFindGuid task = new CallFindGuid(this,guidSnap);
            Future<CachedSnap> c = this.executor.submit(task);
            return c.get();
        }
        catch(Exception ex){
            log.error("SnapshotCacheManager.findGuid: "+ex.getMessage());
            return null;  
        }
    }
        
    static class CallFindUri implements Callable<CachedSnap>{     
        private SnapshotCacheManager scm = null;
        private String uri = null;
        
        CallFindUri(SnapshotCacheManager scm, String uri){
            this.scm = scm;
            this.uri = uri;
        }
        
        @Override
        public CachedSnap call() throws Exception{
            if (this.scm.indexedSnaps == null){
                this.scm.indexedSnaps = this.scm.cacheTasks.load();
            }
            return this.scm.ssHelper.clone(this.scm.cacheTasks.find(this.scm.indexedSnaps, this.uri));
        }
    }
    
    public CachedSnap find(String uri){
        if (uri == null){
            log.error("SnapshotCacheManager.find: null");
            return null;
        }
        try{
            CallFindUri task= new CallFindUri(this,uri);
            Future<CachedSnap> c = executor.submit(task);
            return c.get();
        }
        catch(Exception ex){
            log.error("SnapshotCacheManager.findUri: "+ex.getMessage());
            return null; 
        }
    }
    
    static class CallAdd implements Callable<Object>{       
        private SnapshotCacheManager scm = null;
		protected CachedSnap newSnap;		
		private Log jobLog;

        CallAdd(SnapshotCacheManager scm, CachedSnap newSnap, Log jobLog){
            this.scm = scm;
            this.newSnap = newSnap;
            this.jobLog = jobLog;
        }

        @Override
        public Object call() throws Exception{
            if (this.scm.indexedSnaps == null){
                this.scm.indexedSnaps = this.scm.cacheTasks.load();
            }
            // The entry is cloned before it is stored, so the cache does not hold the caller's
            // object.
            this.scm.cacheTasks.add(this.scm.indexedSnaps, this.scm.ssHelper.clone(this.newSnap), this.jobLog);
            return null;
        }
    }
	    
	public void add(CachedSnap newSnap)throws Exception{
		// The job log comes from the snapshot's common options, so a CachedSnap with no snap or
		// options fails here with an exception before the uri and id checks.
		Log jobLog = this.ssHelper.getJobLog(newSnap.getSnap().getOptions().getCommonOptions(), log);
	   String newUri = newSnap.getUri();
       // A null or empty uri, or a missing or empty snapshot id, throws NullPointerException
       // before anything is queued.
       if (newUri == null || newUri.isEmpty()){
           jobLog.error("SnapshotCacheManager.add: null newSnap.getUri");
           throw new NullPointerException("SnapshotCacheManager.add");
       }
       
       Guid newGuid = newSnap.getSnap().getSnapshotId();
       if (newGuid == null || newGuid.getValue() == null || newGuid.getValue().isEmpty()){
           jobLog.error("SnapshotCacheManager.add: null newSnap.getSnap().getSnapshotId()");
           throw new NullPointerException("SnapshotCacheManager.add");
       }
       
       // host credentials are not kept in the cache
       SnapshotOptions opts = newSnap.getSnap().getOptions().getCommonOptions();
       // Credentials are cleared before the task clones newSnap, so the stored clone is made from
       // options that are already stripped.
       opts.setHostDomain(null);
       opts.setHostLogin(null);
       opts.setHostPassword(null);
       	   
        CallAdd task = new CallAdd(this,newSnap,jobLog);
        Future<Object> f = executor.submit(task);
        // Waits for the add, so a failure in cacheTasks.add reaches the caller as an
        // ExecutionException and no save is queued.
        f.get();
	
    	// Queue a save of indexedSnaps
       save(); 
    }
		
    static class CallRemove implements Callable<Object>{ 		
        private SnapshotCacheManager scm = null;
       private Guid guid;

        CallRemove(SnapshotCacheManager scm, Guid guid){
            this.scm = scm;
            this.guid = guid;
        }
        
        @Override
        public Object call() throws Exception{
            if (this.scm.indexedSnaps == null){
                this.scm.indexedSnaps = this.scm.cacheTasks.load();
            }

            CachedSnap oldSnap = this.scm.cacheTasks.find(this.scm.indexedSnaps, this.guid);
            // A guid that is not in the cache throws IllegalArgumentException inside the task;
            // remove's f.get rethrows it wrapped in an ExecutionException.
            if (oldSnap == null){
                log.error("SnapshotCacheManager.remove not found: "+guid.getValue());
                throw new IllegalArgumentException("not found: "+guid.getValue());
            }
            // The removal is logged to the job log of the snapshot being removed.
            this.scm.ssHelper.getJobLog(oldSnap.getSnap().getOptions().getCommonOptions(), log)
                .info("Removing snapshot: "+oldSnap.getSnap().getSnapshotId().getValue());
            this.scm.cacheTasks.remove(this.scm.indexedSnaps, oldSnap);
            return null;
        }
    }
    
    /**
     * A null guid throws NullPointerException; otherwise this blocks until the removal finishes
     * and then queues a save, so a failed removal queues no save.
     */
    public void remove(Guid guidSnap) throws Exception{
        if (guidSnap == null){
            log.error("SnapshotCacheManager.remove: null");
           throw new NullPointerException("SnapshotCacheManager.remove");
        }
        
        CallRemove task = new CallRemove(this,guidSnap);
        Future<Object> f = executor.submit(task);
        f.get();
         
        // Queue a save of indexedSnaps
        save();
    }
		
    static class CallList implements Callable<List<CachedSnap>>{    
        private SnapshotCacheManager scm = null;
		private SnapshotListOptions listOptions;

        CallList(SnapshotCacheManager scm, SnapshotListOptions listOptions){
            this.scm = scm;
            this.listOptions = listOptions;
        }

        @Override
        public List<CachedSnap> call() throws Exception{
            if (this.scm.indexedSnaps == null){
                this.scm.indexedSnaps = this.scm.cacheTasks.load();
            }
            List<CachedSnap> resultList = this.scm.cacheTasks.list(this.scm.indexedSnaps, this.listOptions);
            List<CachedSnap> cloneList = new ArrayList<CachedSnap>();
            // Results are cloned inside the task, so with a one-thread executor no other task can
            // change the collection while the copies are made.
            for (CachedSnap snap: resultList){
                cloneList.add(this.scm.ssHelper.clone(snap));
            }
            return cloneList;
        }
    }   
	
    /**
     * Both listOptions and its common options must be non-null; the task receives a clone of
     * listOptions made on the calling thread.
     */
    public List<CachedSnap> list(SnapshotListOptions listOptions) throws Exception{
        if (listOptions == null || listOptions.getCommonOptions() == null){
            log.error("SnapshotCacheManager.list: null");
           throw new NullPointerException("SnapshotCacheManager.list");
        }
        
        CallList task = new CallList(this,this.ssHelper.clone(listOptions));
        Future<List<CachedSnap>> f = executor.submit(task);
        // Blocks for the result; any failure in loading, listing or cloning is rethrown as an
        // ExecutionException.
        return f.get();
    }    
}
