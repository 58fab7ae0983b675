package com.syvirel.tech.streaming.impl;

import com.qfs.logging.MessagesStreaming;
import com.syvirel.fwk.QuartetException;
import com.syvirel.fwk.util.MessageUtil;
import com.syvirel.tech.streaming.IBulkedEvents;
import com.syvirel.tech.streaming.IDomainEvent;
import com.syvirel.tech.streaming.ILongPollingService;
import com.syvirel.tech.streaming.IRegistrationService;
import com.syvirel.tech.streaming.IStreamEvent;
import com.syvirel.tech.streaming.IStreamListener;
import com.syvirel.tech.streaming.RegistrationServiceException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLongFieldUpdater;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * {@link IRegistrationService} implementation for streaming using an {@link ILongPollingService}.
 */
public class LongPollingRegistrationService implements IRegistrationService {

  /**
   * Class logger
   */
  protected static final Logger logger = MessagesStreaming.getLogger();  

  /**
   * {@link ILongPollingService} wrapped by the service. 
   */
  protected ILongPollingService longPollingService;
  
  /**
   * Service identifier. This has to be unique for a given {@link ILongPollingService} implementation.
   */
  protected final String identifier = UUID.randomUUID().toString();

  /**
   * Internal ThreadPool (LISTEN work). This thread pool is only fed with new
   * listen tasks when no other listen task is in progress, so that we won't
   * spawn too many listen tasks on the remote system.
   */
  protected ExecutorService listenPool;

  /**
   * Internal ThreadPool (PUBLISH work)
   */
  protected ExecutorService publishPool;

  /** {@link StreamPublisher} used to dispatch events received from the remote system */
  protected LPRegistrationStreamingPublisher streamPublisher = new LPRegistrationStreamingPublisher();

  /** Listen thread pool size - defaulted to 2 */
  protected int listenPoolSize = 2;

  /** Publish thread pool size - defaulted to 2 */
  protected int publishPoolSize = 2;
  
  
  // Monitoring attributes.
  
  /** Number of concurrent LISTEN calls in progress. */
  protected final AtomicInteger concurrentListenTasks = new AtomicInteger(0);

  /** Number of listen tasks in queue. */
  protected final AtomicInteger pendingTasks = new AtomicInteger(0);
  
  
  
  /** Flag for stopping operations */
  protected final AtomicBoolean isStopping = new AtomicBoolean(false);

  /** All the domains we currently listen to */
  protected final ConcurrentMap<String, String> allDomains = new ConcurrentHashMap<String, String>();


  /**
   * If set to true, events received are reordered according to their id before being published.
   */
  protected boolean reorderRequest = false;
  
  /** Effective reordering status. Captured at start to avoid that value to switch during a run. */
  protected boolean reorder = false;

  
  /**
   * Sets the size of the LISTEN thread pool used to fetch updates from the server.
   * @param listenPoolSize
   */
  public void setListenPoolSize(int listenPoolSize) {
	  // Read by start() to size the fixed listen pool, and by listen tasks as the concurrency cap.
	  // A change after start() moves the cap but not the number of pool threads.
	  this.listenPoolSize = listenPoolSize;
  }

  /**
   * Gets the size of the LISTEN thread pool
   * @return the listen thread pool
   */
  public int getListenPoolSize() {
	  return listenPoolSize;
  }
  
  /**
   * Sets the size of the PUBLISH thread pool used to publish back events pulled from the server to in-process listeners
   * @param publishPoolSize
   */
  public void setPublishPoolSize(int publishPoolSize) {
	  this.publishPoolSize = publishPoolSize;
  }

  /**
   * Gets the size of the publish thread pool.
   * @return the publish thread pool size.
   */
  public int getPublishPoolSize() {
	  return publishPoolSize;
  }
  
  /**
   * Indicates whether events reordering is requested in this service.
   * 
   * @param reorder
   */
  public void setReorder(boolean reorder) {
      // Only the request is stored here. It takes effect at the next start(), which copies it into
      // reorder.
      this.reorderRequest = reorder;
  }
  
  /**
   * Indicates whether events reordering is enabled in this service.
   * @return true is reordering is in use.
   */
  public boolean getReorder() {
      // Returns the value captured at start(), not the last value passed to setReorder.
      return this.reorder;
  }
  
  /**
   * Long polling service in use. This must be set before {@link #start()}.
   * @param longPollingService
   */
  public void setLongPollingService(ILongPollingService longPollingService) {
      this.longPollingService = longPollingService;
  }

  /**
   * Gets the number of LISTEN tasks that are currently running.
   * @return the number of concurrent listen tasks.
   */
  public int getConcurrentListenTasks() {
	  return concurrentListenTasks.get();
  }
  
  @Override
  public void start() {

	  // Captured once so that publish() does not switch between plain and reordered delivery in
	  // the middle of a run.
	  reorder = reorderRequest;
	  
      // The thread pools used to perform remote calls. Once they are created,
      // they are used up to the service end.
      if (null == listenPool) {
          // Pools are created only when absent. Threads are daemons so that a blocked remote
          // listen call does not keep the JVM alive.
          listenPool = Executors.newFixedThreadPool(listenPoolSize, new ThreadFactory() {
            final AtomicInteger threadNumber = new AtomicInteger(1);

            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "Pool-LongPollingToStreamingService-Listen-" + threadNumber.getAndIncrement());
                t.setDaemon(true);
                return t;
            }
        });
      }
      if (null == publishPool) {
          publishPool = Executors.newFixedThreadPool(publishPoolSize, new ThreadFactory() {
            final AtomicInteger threadNumber = new AtomicInteger(1);

            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "Pool-LongPollingToStreamingService-Publish-" + threadNumber.getAndIncrement());
                t.setDaemon(true);
                return t;
            }
        });
      }
      
  }
  
  @Override
  public void stop() {
	  
      // Set first so that queued or looping listen tasks return at their next check instead of
      // re-enqueuing. Nothing in this class clears the flag again.
      isStopping.compareAndSet(false, true);
      
      // Do not notify listener of this
      streamPublisher.clear();
      
      // Kill all running threads on those threads pool.
      // This doesn't stop in-progress remote call but that could hang for a while.
      if (null != listenPool) {
          try {
              listenPool.shutdown();
              // shutdown() lets queued listen tasks run, and they exit at once on isStopping.
              // shutdownNow() after the timeout interrupts the rest, but a remote call may still
              // block past it.
              if (!listenPool.awaitTermination(AWAIT_LISTEN_SHUTDOWN, TimeUnit.SECONDS)) {
                  listenPool.shutdownNow();
              }
          } catch (InterruptedException e) {
              listenPool.shutdownNow();                  
          }
      }
      if (null != publishPool) {
          try {
              publishPool.shutdown();
              if (!publishPool.awaitTermination(AWAIT_PUBLISH_SHUTDOWN, TimeUnit.SECONDS)) {
                  publishPool.shutdownNow();
              }
          } catch (InterruptedException e) {
              publishPool.shutdownNow();                  
          }
      }
  }
  
  /**
   * {@inheritDoc}
   * 
   */
  @Override
  public void addListener(String domain, IStreamListener streamListener) throws RegistrationServiceException {
    	 
      if (logger.isLoggable(Level.FINE)) {
          logger.log(Level.FINE, "ADD_LISTENER", new Object[] { streamListener, domain });
      }
      
      // add the internal listener, will register domain if required.
      streamPublisher.addListener(domain, streamListener);
      
      
      // Check that we have on-going listen call
      if (concurrentListenTasks.get() <= 0) {
          // No listen call in progress. This happens for instance if  
    	  // a listen always fails (usually comm or server errors)
          logger.log(Level.INFO, "NO_LISTEN_DETECTED");
    	  // Covers the case where every listen task was dropped after failures. Adding a listener
    	  // is the point where polling resumes.
    	  restartListenTasks();
      }

          
  }

  @Override
  public void removeListener(String domain, IStreamListener streamListener) throws RegistrationServiceException {
      if (logger.isLoggable(Level.FINE)) {
          logger.log(Level.FINE, "REM_LISTENER", new Object[] { streamListener, domain });
      }
      streamPublisher.removeListener(domain, streamListener);
  }
  

  /**
   * Submits new LISTEN tasks until the listen pool size is reached.
   */
  protected synchronized void restartListenTasks() {
	  
      // Fire N new LISTEN tasks, until we reach the max per client.
	  // Check if enough tasks are currently available
      int nbt = listenPoolSize - Math.max(concurrentListenTasks.get(), 0) - Math.max(pendingTasks.get(), 0);

      // Example: with a pool size of 2, one listen running and none pending, nbt is 1. Negative
      // counters are clamped to 0 so they cannot inflate nbt.
      logger.log(Level.INFO, "SUBMIT_LISTEN", nbt);

      while (nbt > 0) {
          // Counted as pending before submission, so a concurrent caller computing nbt already
          // sees this task.
          pendingTasks.incrementAndGet();
          listenPool.execute(new ListenTask()); // Corresponding PUBLISH tasks will be kicked off by the LISTEN tasks
          nbt--;
      }
  }

  /**
   * We lost the link to all the server and we are not listening to any domain anymore.
   * 
   */
  protected synchronized void publishGlobalFailure() {
      logger.log(Level.SEVERE, "PUB_GLOB_FAIL");
     
      // One failure event is built and shared across every domain.
      List<IStreamEvent> failureEvent = Collections.singletonList(
      			FailureEvent.createFromThrowable(null, -1l,
      					new QuartetException(MessageUtil.formMessage("streaming", "ERR_CONNECTING_SERVER")) ));

      // Dispatch this FailureEvent to each listened domain
      for (String d : allDomains.keySet()) {
          try {
              // Each domain is published in its own try block, so one failing domain does not stop
              // the others.
              streamPublisher.publish(d, failureEvent);
          } catch (Exception e) {
              logger.log(MessageUtil.logRecord(Level.SEVERE, e, "streaming", "EXC_PUB_GLOB_FAIL"));
          }
      }

      // Deregisters every domain remotely and drops all listeners. Clients have to add listeners
      // again, and doing so restarts the listen tasks.
      streamPublisher.clear();
  }
  

  /**
   * PUBLISH {@link Runnable} that feeds some {@link IBulkedEvents} to the internal {@link StreamPublisher} 
   */
  protected class PublishTask implements Runnable {

      /** Events pulled from the remote system */
      protected final IBulkedEvents events;

      /**
       * Default constructor
       * @param events
       */
      public PublishTask(IBulkedEvents events) {
          this.events = events;
      }
      
      @Override
      public void run() {

          // A listen result with no domain events publishes nothing.
          if (null != events && null != events.getDomainEvents()) {
              // publish |event| to each domain event
              for (IDomainEvent dse : events.getDomainEvents()) {
                  try {
                      // A publish failure on one domain is logged and the remaining domains are
                      // still published.
                      streamPublisher.publish(dse.getDomain(), dse.getEvents());
                      if (logger.isLoggable(Level.FINE)) {
                          int nbEvents = null != dse.getEvents() ? dse.getEvents().size() : 0;
                          logger.log(Level.FINE, "PUBLISH_ON", new Object[] { nbEvents, dse.getDomain() });
                      }
                  } catch (Exception e) {
                      logger.log(MessageUtil.logRecord(Level.SEVERE, e, "streaming", "EXC_PUBLISH"));
                  }
              }
          }
          
      }
  }
  
  /**
   * LISTEN {@link Runnable} fetching updates from the remote system
   *
   * 
   */
  protected class ListenTask implements Runnable {
	  
      @Override
      public void run() {
          
          // The task is running, so take it out of the "ready to be executed" tasks.
          pendingTasks.decrementAndGet();
          
          // A task that is stopped here never incremented concurrentListenTasks, so only
          // pendingTasks needed undoing.
          if (isStopping.get()) {
              // Good night !
              return;
          }

          // Incremented before the cap check so that tasks starting at the same time count each
          // other.
          int nb = concurrentListenTasks.incrementAndGet();

          long start = System.nanoTime();
          boolean failure = false;
          try {

              // if more than max concurrent stream. Reject it.
              if (nb > listenPoolSize) {
                  // The finally block still decrements the counter. Because nb exceeds the pool
                  // size, this instance is not re-enqueued below, so it is dropped for good.
                  return; // early exit, this task is definitely rejected.
              }

              // Listen to updates
              // This call is blocking and may take a while.
              IBulkedEvents events = longPollingService.listen(identifier);

              // Publishing goes to a separate pool so that a slow listener does not delay the next
              // listen call.
              if (null != events && null != events.getDomainEvents()) {
                  // Dispatch the update to the subscribers.
                  publishPool.execute(new PublishTask(events));
              }

          }
          // Any exception that is thrown is considered as a network or server error.
          catch (Exception e) {
              logger.log(MessageUtil.logRecord(Level.SEVERE, e, "streaming", "EXC_LISTEN", identifier));
              failure = true;
          } finally {
        	  concurrentListenTasks.decrementAndGet();
          }
          
          
          if (logger.isLoggable(Level.FINE)) {
              long duration = System.nanoTime() - start;
              // Nanoseconds to seconds, for example 1500000000 ns gives 1.5.
              double elapseInSeconds = duration / 1000000000d;
              
              if(failure) {
            	  logger.log(Level.FINE, "LISTEN_FAILED_SEC", elapseInSeconds);
              } else {
            	  logger.log(Level.FINE, "LISTEN_SUCC_SEC", elapseInSeconds);
              }
          }
         
          // Checked again because stop() may have been called during the blocking listen call.
          if (isStopping.get()) {
              // Good night !
              return;
          }
          
          
          // If the stream is still alive, then re-enqueue the task
          if(!failure) {
        	  // Still under the maximum number of listen tasks
              if (nb <= listenPoolSize) {
                  // Re-enqueue self
                  pendingTasks.incrementAndGet();
                  // The same instance loops by resubmitting itself. A success with no events still
                  // re-enqueues.
                  listenPool.execute(this);
              }
              
          } else {
        	  logger.log(Level.SEVERE, "LISTENER_DROPPED_TO", new Object[] { identifier, concurrentListenTasks.get() });

              // A failed task is never re-enqueued, so each failure shrinks the set of pollers.
              // When the last one fails, the whole service is treated as disconnected.
              if (concurrentListenTasks.get() == 0) {
            	  publishGlobalFailure();
              }
          }
         
  
      }
  }
  
  /**
   * Specific {@link StreamPublisher} subclass.
   * + handle domain subscription using the existing {@link ILongPollingService}
   * + event reordering.
   */
  protected class LPRegistrationStreamingPublisher extends StreamPublisher {

      private static final long serialVersionUID = -8518061143431465590L;

      /** Container for domain reorderers (one per domain) */
      protected final ConcurrentMap<String, DomainReorderer> domainReorderers = new ConcurrentHashMap<String, DomainReorderer>();

      /**
       * 
       * Gets or creates a DomainReorderer for the specified domain.
       * @param domain
       * @return the dedicated reorderer.
       */
      protected DomainReorderer getReorderer(String domain) {
          // The putIfAbsent race makes concurrent callers for the same domain all end up with the
          // single stored reorderer.
          DomainReorderer reorderer = domainReorderers.get(domain);
          if (reorderer == null) {
              reorderer = new DomainReorderer();
              DomainReorderer conc = domainReorderers.putIfAbsent(domain, reorderer);
              if (conc != null) {
                  reorderer = conc;
              }
          }
          return reorderer;
      }

      /**
       * Overriden version to add event reordering.
       */
      @Override
      public void publish(String domain, List<IStreamEvent> events) {

          // Uses the flag captured at start(), not reorderRequest.
          if (!reorder) {
              // Standard publish, call up to super.
              super.publish(domain, events);
          }

          else {

              // get the reorderer dedicated to this domain.
              DomainReorderer domainReorderer = getReorderer(domain);

              // reorder the events and contribute progress update to the result.
              ReorderResult result = new ReorderResult();
              // One ReorderResult collects the progress of every stream in this batch. It is fed
              // to updateAndDeplete repeatedly until that returns null.
              List<IStreamEvent> reordered = domainReorderer.orderEvents(events, result);

              // while there are some events...
              while (reordered != null) {

                  // publish the non-null reordered list.
                  super.publish(domain, reordered);

                  // update the reorderer progresses for this iteration, and check if more 
                  // events can be deplete as progresses were made on an another stream within the list.
                  reordered = domainReorderer.updateAndDeplete(result);

              }

          }
      }

      /**
       * Overriden version to register the domain on the long polling service.
       */
      @Override
      public void onBeforeAddDomain(String domain) throws RegistrationServiceException {
        try {
        	// The domain is recorded locally only after the remote registration succeeds, so a
        	// failed add leaves allDomains unchanged.
        	longPollingService.addListener(domain, identifier);
            allDomains.put(domain, domain);
        } catch (Exception e) {
            throw new RegistrationServiceException(e);
        }
      }
      
      /**
       * Overriden version to unregister the domain from the long polling service.
       */
      @Override
      public void onBeforeRemoveDomain(String domain) throws RegistrationServiceException {
          try {
              // Removed locally after the remote call. If that call fails, the domain stays in
              // allDomains, so clear() deregisters it later, and its reorderer is kept.
        	  longPollingService.removeListener(domain, identifier);
              allDomains.remove(domain);
              domainReorderers.remove(domain);
          } catch (Exception e) {
              throw new RegistrationServiceException(e);
          }
      }

      /**
       * Updated version to clean the domains.
       */
      public void clear() {
          // Runs under the inherited write lock so that listener maps and reorderers are cleared
          // together.
          rwLock.writeLock().lock();
          try {

              logger.log(Level.FINE, "CLEAR_LOC_PUB");

              // Notify remove domain listener to the remote service.
            for (String d : allDomains.keySet()) {
                  try {
                	// A failing remote removal is logged, and the loop continues with the other
                	// domains.
                	longPollingService.removeListener(d, identifier);
                } catch (Exception e) {
                	// log and go on with the other domains
                    logger.log(MessageUtil.logRecord(Level.SEVERE, e, "streaming", "EXC_CLEAR_LOC_PUB"));
                }
            }

            // cleanup all the domains
            allDomains.clear();
            
              // Clean all listeners.
              streamListeners.clear();
              domainListeners.clear();
              // Dropping reorderers discards queued out-of-order events and their last stamps.
              domainReorderers.clear();

          } finally {
              rwLock.writeLock().unlock();
          }
      }

  }
  
  /**
   * Mutable object that represents contributions to the overall consecutive interval of events [a;b] received for a stream.
   * Note that domain's id's does not need to be [0..n]. It also does not need to be sorted. 
   * 
   * Contributions received must always form a consecutive interval. If there are multiple contributions [a;b] and [c;d], they must be sorted
   * and fill any gap in the interval, i.e b = c-1.
   *
   */
  protected static class ReorderResult {
    
      /** Updates for each stream: streamId -> long[]{updateFrom, updateTo } */
      protected final Map<String, long[]> updates = new HashMap<String, long[]>();
      
      /**
       * Updates the reorder progress for a stream.
       * Note that updates receive do not need to be ordered.
       * However if {@link StreamEventReorderer#tryDeplete() } is called on consecutive calls
       * to {@link StreamEventReorderer#orderEvents(List)}, it needs to be given in order, as the range actually depletes the reorderer internal queue.
       * @param streamId
       * @param from
       * @param to
       */
      public void contribute(String streamId, long from, long to) {
          
          // Events without a stream id carry no sequence, so their progress is ignored.
          if (null == streamId) {
              return;
          }
          
          // get the last array
          long[] c = updates.get(streamId);
          
          // No previous update. Create a new one
          if (c == null) {
              // The stored array is extended in place by later contributions.
              updates.put(streamId, new long[] { from, to });
          }
          
          // Existing update
          else {

              // check that the change in consecutive.
              if (c[1] != from - 1) {
                  // Example: after [5;7], a contribution [8;10] widens it to [5;10], but [9;10]
                  // throws.
                  throw new IllegalStateException("Non consecutive events detected.");
              }
              
              // change upper bound.
              c[1] = to;
          }
          
      }
      
      /**
       * remove the update range for a stream.
       * @param streamId
       */
      public void remove(String streamId) {
          this.updates.remove(streamId);
      }

      /**
       * Gets the reorder progresses for a stream during this reorder pass.
       * @param streamId
       * @return an array [updateFrom;updateTo] of update progresses, or null if there was no progress for the stream.
       */
      public long[] getUpdate(String streamId) {
          return this.updates.get(streamId);
      }

      /**
       * Gets an array of the stream id's that were updated during this reorder pass.
       * @return the list of updated stream id's
       */
      public String[] getUpdatedStreamIds() {
          // Returns a snapshot, so entries removed or added while iterating it do not affect the
          // iteration.
          return updates.keySet().toArray(new String[updates.size()]);
      }

      /** clears all the updates */
      public void clear() {
          this.updates.clear();
      }

  }
  
  /**
   * Reordering container for all streams of a domain. This class has state and is thread safe.
   * 
   *
   */
  protected static class DomainReorderer {

      /** Reorderers for the domain.*/
      protected final ConcurrentMap<String, StreamEventReorderer> reorderers = new ConcurrentHashMap<String, StreamEventReorderer>(2);
      
      /** Gets or creates the stream reorderer for a stream */
      protected StreamEventReorderer getReorderer(String streamId) {
          // Same putIfAbsent pattern as the domain level: one reorderer per stream id.
          StreamEventReorderer reorderer = reorderers.get(streamId);
          if (null == reorderer) {
              reorderer = new StreamEventReorderer();
              StreamEventReorderer conc = reorderers.putIfAbsent(streamId, reorderer);
              if (conc != null) {
                  reorderer = conc;
              }
          }
          return reorderer;
      }

      /**
       * Orders a single list of event according to their id. The returned list is allowed to be the same as events if it is already in order.
       *  
       * This method can be called multiple times, according to the implementation, in the case of a GetUpdates where the events may be contained into
       * multiple {@link IDomainEvent} and {@link IStreamEvent} objects.
       * In order to expose the reorderers new progress status, user should call {@link DomainReorderer#updateAndDeplete(ReorderResult)} as soon as possible after calling
       * this method as the returned streams gives the progresses for this calls, and call {@link DomainReorderer#updateAndDeplete(ReorderResult)} with the same result object 
       * that was used to generate the previous range.
       * 
       *  @param events new events received
       *  @param result reorder result receiving the progresses
       *  @return list of events for the domain, or null if |events| list was null or empty, or if no event can be released yet. 
       */
      @SuppressWarnings("null")
      public List<IStreamEvent> orderEvents(List<IStreamEvent> events, ReorderResult result) {
    	  
          // Returning early also protects the stream reorderer, whose in-order branch reads the
          // last element of the list.
          if (events == null || events.size() == 0) {
              return null;
          }
          
          String streamId = null;
          int mark = 0;
          List<IStreamEvent> reordered = null;
          for (int i = 0 ; i < events.size(); i++) {
              IStreamEvent c = events.get(i); 

              if (i == 0) {
                  streamId = c.getStreamId();
              }

              // detect stream id change (including from null to non null) - do not detect from non null to null here.
              else if (streamId != c.getStreamId() && (streamId == null || !streamId.equals(c.getStreamId()))) {

                  List<IStreamEvent> partialToReorder = null;
                  List<IStreamEvent> partialReordered = null;

                  // order the sub list going from |mark| to i excluded since it's a section of a single stream.
                  if (mark < i) {
                      // some events to re-order
                      partialToReorder = events.subList(mark, i);
                      if (streamId != null) {
                          // non null stream id - reorder events
                          StreamEventReorderer reorderer = getReorderer(streamId);
                          // The result may be the sublist itself (already in order), a new merged
                          // list, or null (everything is held back).
                          partialReordered = reorderer.orderEvents(partialToReorder);
                      }
                      else {
                          // no stream id, return the list as-is.
                          partialReordered = partialToReorder;
                      }
                  }

                  // contribute the progresses made on this stream.
                  if (partialReordered != null && null != streamId) {
                      // Only released events count as progress. Held-back events contribute
                      // nothing until they are depleted.
                      contribute(result, streamId, partialReordered);
                  }

                  // compare list to create a new one if events re-ordering was made.
                  if (partialToReorder != partialReordered && reordered == null) {
                      // create a new list from the beginning of the list up to mark, and merge with the reordered events.
                      reordered = new ArrayList<IStreamEvent>();
                      for (int j = 0 ; j < mark; j++) {
                          reordered.add(events.get(j));
                      }
                  }
                  
                  // merge the partially reordered list to the reordered list
                  if (reordered != null && partialReordered != null) {
                      reordered.addAll(partialReordered);
                  }

                  // The next segment starts at the first event of the new stream id.
                  mark = i;
                  streamId = c.getStreamId();
              }

              // else continue.
          }

          // no mark detected: there is a single stream.
          if (mark == 0) {
              if (null != streamId) {
                  // non null stream id. Reorder and return
                  StreamEventReorderer reorderer = getReorderer(streamId);
                  // Single stream: the reorderer's answer is returned as is, null included.
                  reordered = reorderer.orderEvents(events);
              }
              else {
                  // no stream id, return the list as-is.
                  reordered = events;
              }
              if (reordered != null && null != streamId) {
                  contribute(result, streamId, reordered);
              }
              return reordered;
          }
          
          // Otherwise, handle the last sub list going from mark to events.size()
          else {

              List<IStreamEvent> partialToReorder = null;
              List<IStreamEvent> partialReordered = null;

              // order the sub list going from |mark| to the end since it's a section of a single stream.
              if (mark < events.size()) {
                  // some events to re-order
                  partialToReorder = events.subList(mark, events.size());
                  if (null != streamId) {
                      // non null stream id - reorder events
                      StreamEventReorderer reorderer = getReorderer(streamId);
                      partialReordered = reorderer.orderEvents(partialToReorder);
                  }
                  else {
                      // no stream id, return the list as-is.
                      partialReordered = partialToReorder;
                  }
              }

              // contribute the progresses made on this stream.
              if (partialReordered != null && null != streamId) {
                  contribute(result, streamId, partialReordered);
              }

              // compare list to create a new one if events re-ordering was made.
              if (partialToReorder != partialReordered && reordered == null) {
                  // create a new list from the beginning of the list up to mark, and merge with the reordered events.
                  reordered = new ArrayList<IStreamEvent>();
                  for (int j = 0 ; j < mark; j++) {
                      reordered.add(events.get(j));
                  }
              }

              // A null reordered here means every segment passed through unchanged, so the input
              // list itself is returned.
              if (reordered != null) {
                  // merge the partially reordered list to the reordered list
                  if (null != partialReordered) {
                      reordered.addAll(partialReordered);
                  }
                  return reordered;
              }
              else {
                  return events;
              }
          }
          
      }
      
      /**
       * Updates reorder progresses present in the given {@link ReorderResult}, and returns the events that can now be released.
       * @param result
       * @return list of events ready to be published, or null if none.
       */
      public List<IStreamEvent> updateAndDeplete(ReorderResult result) {

          List<IStreamEvent> gdeplete = null;

          if (result != null) {

              // For each stream that progresses
              String[] streamIds = result.getUpdatedStreamIds();
              for (int i = 0 ; i < streamIds.length; i++) {

                  // update reorder progresses
                  long[] span = result.getUpdate(streamIds[i]);

                  // apply the progress to the stream reorderer.
                  StreamEventReorderer reorderer = getReorderer(streamIds[i]);
                  // The range must start right after the current stamp. Example: with lastStamp 4,
                  // a range [5;10] moves the stamp to 10, while [6;10] throws.
                  reorderer.update(span[0] - 1, span[1]);
                  // Removed before contributing the depleted events, so those start a fresh entry.
                  // That entry is applied on the next call, because streamIds is a snapshot.
                  result.remove(streamIds[i]);

                  // now that we applied the progress, let's try to deplete the reorderer queue.
                  List<IStreamEvent> deplete = reorderer.tryDeplete();

                  if (deplete != null) {
                      if (gdeplete == null) {
                          gdeplete = new ArrayList<IStreamEvent>(deplete);
                      }
                      else {
                          gdeplete.addAll(deplete);
                      }

                      // contribute the events depleted for this stream to the result.
                      contribute(result, streamIds[i], deplete);
                  }

              }

          }

          return gdeplete;

      }
      
      /** Contributes a stream progress update to the specified reorder result */
      protected static void contribute(ReorderResult result, String streamId, List<IStreamEvent> events) {
          // Requires a non-empty list whose first and last ids bound a consecutive run.
          result.contribute(streamId, events.get(0).getId(), events.get(events.size() - 1).getId());
      }
  }

  /**
   * StreamEventReorderer allows to reorder elements on the strategy that each event must have an id stamp where two
   * shuffled events must not have the same id stamp and where theses id stamps must be consecutives.
   * 
   * User can order the incoming events using the  {@link #orderEvents(List)}method. If order can be deterministically 
   * detected, the methods returns in-order events, or null if some events are missing.
   * If the reorderer thinks that the events not properly ordered, it waits for other events to fill the gap in
   * an internal queue.
   * 
   *
   */
  protected static class StreamEventReorderer {
    
      /**
       * All StreamEvents that are out of order and cannot be sent yet to the user.
       */
      protected volatile PriorityBlockingQueue<IStreamEvent> queuedEvents;

      /**
       * Last event stamp detected on this stream. 
       */
      protected volatile long lastStamp = -1;
      
      /** Static field updater used to update {@link #queuedEvents} */
      protected static AtomicReferenceFieldUpdater<StreamEventReorderer, PriorityBlockingQueue> queuedEventUpdater = AtomicReferenceFieldUpdater.newUpdater(StreamEventReorderer.class, PriorityBlockingQueue.class, "queuedEvents");
      
      /** Static field updater used to update {@link #lastStamp} */
      protected static AtomicLongFieldUpdater<StreamEventReorderer> lastStampUpdater = AtomicLongFieldUpdater.newUpdater(StreamEventReorderer.class, "lastStamp");

      
      /**
       * Gets the current queue.
       * @param create force the queue creation
       * @return the queue, if it exists or |create| is defined to true.
       */
      @SuppressWarnings("unchecked")
      protected PriorityBlockingQueue<IStreamEvent> getQueue(boolean create) {
          // The loser of the creation race adopts the winner's queue, so every event goes to one
          // queue.
          PriorityBlockingQueue<IStreamEvent> queue = queuedEventUpdater.get(this);
          if (queue == null && create) {
              // create a new queue ordering events by id.
              queue = new PriorityBlockingQueue<IStreamEvent>(4, new Comparator<IStreamEvent> () {
                  @Override
                  public int compare(IStreamEvent o1, IStreamEvent o2) {
                      long o1Val = o1.getId();
                      long o2Val = o2.getId();
                      // Compared rather than subtracted, so ids far apart cannot overflow the int
                      // result.
                      return (o1Val<o2Val ? -1 : (o1Val==o2Val ? 0 : 1));
                  }
              });
              if (!queuedEventUpdater.compareAndSet(this, null, queue)) {
                  queue = queuedEventUpdater.get(this);
              }
          }
          return queue;
      }
      
      /**
       * Orders a single list of event according to their id. The returned list is allowed to be the same as events if it is already in order.
       *  
       * This method can be called multiple times to order the the last and/or new received stream events.
       * After calling this method, user should call {@link StreamEventReorderer#update(long, long)} as soon as possible with the updated progress range.
       *  
       *  @param events list of stream events received from the remote system.
       *  @return list of in-order events for the stream, or null if no event can be released yet. 
       */
      public List<IStreamEvent> orderEvents(List<IStreamEvent> events) {

          // lastStamp is not advanced here. The caller must call update() with the released range,
          // or the next batch is checked against the old stamp.
          long currStamp = lastStamp;
          boolean inorder = true;
          IStreamEvent c = null;

          // first step consisting detecting whether we can act as a passthrough or not.
          for (int i = 0; i < events.size(); i++) {
              c = events.get(i);
              // Example: with lastStamp 4, ids 5,6,7 pass through unchanged, while 5,7 sends the
              // whole batch to the queue.
              if (c.getId() != ++currStamp) {
                  inorder = false;
                  break;
              }
          }

          // if all events are in order, then we do not need to reorder.
          if (inorder) {

              // Queued events that directly follow the last id of this batch are appended after
              // it.
              List<IStreamEvent> deplete = tryDeplete(events.get(events.size()-1).getId());
              // if some events plugged previously missing events.
              if (deplete != null) {
                  // if the inner list is not null, then there was some previous missing
                  // events. We generate a new list corresponding to the merge of the
                  // input list and events plugged to it.
                  List<IStreamEvent> reordered = new ArrayList<IStreamEvent>(events);
                  reordered.addAll(deplete);
                  return reordered;

              }
              return events;
          }

          // otherwise we get the queue and add previously out of order, plus the list parameters to it.
          else {
              // The whole batch is queued, including any in-order prefix, and is then released
              // only from lastStamp onward.
              getQueue(true).addAll(events);
              return tryDeplete();
          }
          
      }

      /**
       * Updates the progress of the stream.
       * 
       * Unless {@link IllegalStateException} is thrown, this call may unlock the deplete method as some events in the
       * queue may became in order.
       */
      public void update(long expected, long to) {
    	  // A compare-and-set, so two updates with the same expected stamp cannot both apply; the
    	  // second throws.
    	  if (!lastStampUpdater.compareAndSet(this, expected, to)) {
    		  throw new IllegalStateException("Non consecutive events exp=" + expected + " was?=" + lastStamp);
    	  }
      
      }

      /**
       * Tries to deplete the internal queue, using the last stamp built by updates.
       * @return list of events ready to send to listeners, or null if none. Those events are removed from the queue.
       */
      protected List<IStreamEvent> tryDeplete() {
          return tryDeplete(lastStamp);
      }

      /**
       * tries to deplete the internal queue, using the specified last stamp received as the reference id.
       * 
       * @param from the last stamp received
       * @return list of events following |from| in sequence, removed from the queue, or null if none.
       */
      protected List<IStreamEvent> tryDeplete(long from) {

          // list returned by the method, allocated later on.
          List<IStreamEvent> sevent = null;

          // we must deplete in order. We start by getting the internal queue if any.
          PriorityBlockingQueue<IStreamEvent> queue = getQueue(false);
          
          // only worry about previously out-of-order events if there are some in the queue.
          if (queue != null) {
        	  
        	  long currStamp = from;
        	  // Stops at the first gap. remove() guards against another thread taking the same
        	  // head between peek and remove.
        	  for (IStreamEvent e = null; ((e = queue.peek()) != null) && (e.getId() == (currStamp+1)) && queue.remove(e); currStamp++) {
        		  if (sevent == null) {
        			  sevent = new ArrayList<IStreamEvent>();
        		  }
        		  sevent.add(e);
        	  }
          }

          return sevent;
      }

  }


  /**
   * Timeout to await LISTEN tasks to stop.
   */
  protected static final int AWAIT_LISTEN_SHUTDOWN = 15; // seconds

  /**
   * Timeout to await PUBLISH tasks to stop.
   */
  protected static final int AWAIT_PUBLISH_SHUTDOWN = 15; // seconds

}
