package com.taldeno.gameday.timeshift

import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import java.io.RandomAccessFile
import java.util.HashMap
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * The buffered window: one circular file, segment bookkeeping, and a key index.
 *
 * The byte store is one file that wraps and overwrites the oldest data. It grows
 * in the background toward a target derived from the measured rate ([BufferBudget]),
 * up to the cap. Pause is a read position ([playhead]): readers read up to [head]
 * while the writer keeps appending, and [hasRoom] tells the writer whether an
 * append stays clear of the oldest position still needed.
 */
class Ring @Throws(IOException::class) constructor(
    private val file: File,
    initialCapacity: Long,
    maxCapacity: Long = initialCapacity,
    private val allocator: Allocator = Allocator.SET_LENGTH,
    /** Growth step, passed to [BufferBudget] to size and time each grow. */
    private val growStep: Long = 268_435_456L,
    /** Most bytes one allocation adds while growing. */
    private val growChunk: Long = 33_554_432L,
    /** Runs the grow work. Default is a daemon thread per grow. */
    private val grower: Executor = GROWER,
    private val clock: () -> Long = { System.nanoTime() / 1_000_000 },
) : Closeable {

  /** The reserve kept back from free space, from [BufferBudget]. */
  val keepBack: Long get() = BufferBudget.keepBack(capacity, bytesPerSecond)

  /** The free-space mark to resume at, from [BufferBudget]. */
  val resumeFree: Long get() = BufferBudget.resumeFree(capacity, bytesPerSecond)

  /** How many grows the buffer has seen; -1 means growing became impossible. */
  @Volatile var grows: Int = 0
    private set

  private val lock = ReentrantLock()
  private val changed = lock.newCondition()
  private val raf = RandomAccessFile(file, "rw")

  private val index = RingIndex()

  /** The allocated size. Readable unlocked; writers serialize on the lock. */
  @Volatile var capacity: Long = RingMath.alignDown(initialCapacity)
    private set

  /** The cap; lowered to [capacity] when growing fails. */
  private var maxCapacity: Long =
      RingMath.alignDown(maxCapacity.coerceAtLeast(initialCapacity))

  /** The size the writer is filling toward; equals [capacity] once reached. */
  @Volatile var target: Long = capacity
    private set

  /** The measured write rate; 0 until measured. */
  @Volatile var bytesPerSecond = 0L
    private set

  /** True when even the cap is not enough at the measured rate. */
  val tooShort: Boolean
    get() = bytesPerSecond > 0 &&
        !BufferBudget.enough(maxCapacity, bytesPerSecond)

  private var firstWriteAt = -1L

  /** Next byte to write. Monotonic from segment 0; never reused. */
  @Volatile var head = 0L
    private set

  // Set under the lock just before the writer seeks; does not block it.
  @Volatile private var reserved = 0L

  /** Each open reader's position. */
  private val readers = HashMap<Any, Long>()
  private val handles = HashMap<Any, RandomAccessFile>()
  @Volatile private var closed = false
  @Volatile private var dead: IOException? = null
  @Volatile private var growing = false
  /** A position held back for pause; protected like a reader's. */
  @Volatile var playhead: Long? = null

  init {
    try {
      // A failed initial allocation closes the file before rethrowing, as no Ring exists to close
      // it later.
      allocator.allocate(raf, 0, capacity)
    } catch (e: IOException) {
      runCatching { raf.close() }
      throw e
    }
    index.segments += Segment(0, 0, false)
  }

  val wraps: Long get() = RingMath.wraps(head, capacity)
  val oldest: Long get() = RingMath.oldestKept(head, capacity)

  /** True when a [keepBack]-gated [len]-byte append would fit above every read position. */
  fun hasRoom(len: Int): Boolean {
    growIfDue(len)
    lock.withLock { return RingMath.hasRoom(head, len, capacity, protectFrom(), keepBack) }
  }

  /** Starts a background grow when [BufferBudget] says one is due. */
  private fun growIfDue(len: Int) {
    // growing is set before the task runs so concurrent calls start at most one grow; a rejected
    // execute clears it again.
    if (growing || closed) return
    val next = BufferBudget.nextSize(capacity, target, growStep)
    if (!BufferBudget.dueToGrow(head, len, capacity, target, growStep)) return
    // No grow is started when the next size would not exceed the current capacity, e.g. once
    // target and cap are reached.
    if (next <= capacity) return
    growing = true
    try {
      grower.execute { grow(next) }
    } catch (e: RuntimeException) {
      growing = false
    }
  }

  private fun grow(next: Long) {
    var file: RandomAccessFile? = null
    try {
      file = RandomAccessFile(this.file, "rw")
      growTo(file, next)
    } catch (e: IOException) {
      // Growing failed: stop at the current size; never touch capacity.
      lock.withLock {
        // After a failure the cap and target freeze at the current capacity; capacity itself is
        // left as is so positions already written still map correctly.
        maxCapacity = capacity
        target = capacity
      }
      // -1 marks that growing is no longer possible; growTo then stops counting grows.
      grows = -1
    } finally {
      runCatching { file?.close() }
      growing = false
    }
  }

  private fun growTo(file: RandomAccessFile, next: Long) {
    while (!closed && capacity < next) {
      val at = capacity
      val to = RingMath.alignDown(minOf(next, at + growChunk))
      if (to <= at) break
      allocator.allocate(file, at, to)
      val ok = lock.withLock {
        // A grow only lands if the writer's reserved end has not passed the old size; otherwise
        // bytes already written at positions mapped with the old capacity would be reinterpreted
        // under the new one. On refusal the target is pinned to the current size so growing stops.
        if (!closed && reserved <= at) {
          capacity = to
          changed.signalAll()
          true
        } else {
          false
        }
      }
      if (!ok) {
        lock.withLock { target = capacity }
        return
      }
    }
    if (grows >= 0) grows += 1
  }

  /** Measures the write rate once, 20 s after the first write, and derives the target from it. */
  private fun measure(now: Long) {
    if (bytesPerSecond > 0) return
    if (firstWriteAt < 0) {
      firstWriteAt = now
      return
    }
    val elapsed = now - firstWriteAt
    // Measuring waits 20 s and at least one byte so a short burst at startup does not set the
    // target.
    if (elapsed < 20_000 || head <= 0) return
    // Rate is bytes per second from bytes written over elapsed milliseconds, e.g. 50,000,000 bytes
    // in 20,000 ms gives 2,500,000.
    val rate = head * 1000 / elapsed
    lock.withLock {
      bytesPerSecond = rate
      // The target never falls below the current capacity, since the file is never shrunk.
      target = maxOf(capacity, BufferBudget.target(maxCapacity, rate))
    }
  }

  /** Free space after the [keepBack] reserve. */
  fun freeBytes(): Long = lock.withLock { RingMath.freeBytes(head, capacity, protectFrom(), keepBack) }

  /** The oldest position anything still needs: the lowest of the playhead and every reader. */
  private fun protectFrom(): Long? {
    val oldestReader = readers.values.minOrNull()
    val play = playhead
    // Null when there is neither a playhead nor a reader, in which case nothing limits the writer
    // beyond the ring size.
    return if (oldestReader == null) play else play?.let { minOf(oldestReader, it) } ?: oldestReader
  }

  /**
   * Copy [len] bytes into the ring at [head]. Returns the time spent writing to
   * the file; the frame is committed to [head] only once its bytes have landed.
   */
  @Throws(IOException::class)
  fun append(buf: ByteArray, off: Int, len: Int): Long {
    if (len == 0) return 0
    measure(clock())
    val pos0 = head
    // Capacity is captured once under the lock; the whole frame is laid out with this value even
    // if a grow would otherwise change it mid-copy.
    val cap = lock.withLock {
      // Reserved is published before the seek so a concurrent grow sees the pending end and
      // refuses to change capacity under it, and readers can detect that their bytes are about to
      // be overwritten.
      reserved = pos0 + len
      // Keys whose offsets the append will overwrite are evicted before any byte lands, so a seek
      // never lands on a key whose data is half replaced.
      index.evict(reserved - capacity)
      capacity
    }
    val writeStart = System.nanoTime()
    var done = 0
    while (done < len) {
      val pos = pos0 + done
      val chunk = RingMath.firstSpan(pos, len - done, cap)
      raf.seek(RingMath.ringPos(pos, cap))
      raf.write(buf, off + done, chunk)
      done += chunk
    }
    val elapsed = System.nanoTime() - writeStart
    lock.withLock {
      // Head moves only after every chunk is written, so readers blocked in available never see
      // bytes that have not reached the file.
      head = pos0 + len
      changed.signalAll()
    }
    return elapsed
  }

  /**
   * The segment live bytes should join: the open one when it is still empty (so a
   * reconnect opens nothing), otherwise a fresh one at head, closing the open one.
   * The flag is true for a fresh segment.
   */
  fun beginConnection(): Pair<Segment, Boolean> = lock.withLock {
    val current = checkNotNull(index.current)
    // An open segment still starting at head has recorded nothing, so a reconnect reuses it
    // instead of leaving an empty segment.
    if (current.open && current.start == head) return@withLock current to false
    if (current.open) close(current, SegmentEnd.SPLIT, null)
    Segment(current.id + 1, head, false).also {
      index.segments += it
      changed.signalAll()
    } to true
  }

  /** Close the open segment and open the next at [pts], carrying over its header and key mode. */
  fun split(pts: Long): Segment = lock.withLock {
    val current = checkNotNull(index.current)
    close(current, SegmentEnd.SPLIT, null)
    Segment(current.id + 1, head, true).also {
      it.base = pts
      it.header = current.header
      it.allowNonIdr = current.allowNonIdr
      index.segments += it
      changed.signalAll()
    }
  }

  fun endConnection(why: SegmentEnd, error: Exception?) = lock.withLock {
    val current = checkNotNull(index.current)
    // An empty open segment is left open so the next connection can reuse it, but its error is
    // kept.
    if (current.open && current.start == head) {
      // Nothing was recorded: keep the error, leave the segment open.
      current.error = error
    } else if (current.open) {
      close(current, why, error)
    }
    changed.signalAll()
  }

  private fun close(s: Segment, why: SegmentEnd, error: Exception?) {
    s.end = head
    s.endedBy = why
    s.error = error
  }

  fun setHeader(packets: ByteArray) = lock.withLock { index.current?.header = packets }

  /** Record whether the connection decodes differently mid-stream; wakes waiting opens. */
  fun setKeyMode(allowNonIdr: Boolean) = lock.withLock {
    index.current?.allowNonIdr = allowNonIdr
    changed.signalAll()
  }

  /** Record a PES packet's PTS on the open segment — its base, if first. */
  fun notePes(pts: Long, indexStream: Boolean) = lock.withLock {
    val current = index.current ?: return@withLock
    if (current.base == null) {
      current.base = pts
      changed.signalAll()
    }
    // Only the index stream positions the segment's head.
    if (indexStream) {
      current.headPts = pts
      current.headArrivalMs = clock()
    }
  }

  /** Index a key frame at [offset] in the open segment. */
  fun addKey(offset: Long, pts: Long) = lock.withLock {
    index.current?.let { index.add(KeyEntry(offset, pts, it.id, clock())) }
  }

  fun markDead(e: IOException) = lock.withLock {
    dead = e
    changed.signalAll()
  }

  fun markInPlaylist(seg: Int) = lock.withLock {
    index.segment(seg)?.inPlaylist = true
    changed.signalAll()
  }

  /** The segment's base PTS, or null when it is not known or the segment is gone. */
  fun baseOf(seg: Int): Long? = lock.withLock { index.segment(seg)?.base }

  /** Whether the segment's connection allows a mid-stream key reopen; false when unknown. */
  fun allowNonIdrOf(seg: Int): Boolean = lock.withLock { index.segment(seg)?.allowNonIdr == true }

  fun seekPosition(seg: Int, pts: Long): Long = lock.withLock { index.seekPosition(seg, pts, oldest) }

  fun seekPoint(seg: Int, pts: Long): Pair<Long, Long> = lock.withLock { index.seekPoint(seg, pts, oldest) }

  /** The newest key frame at or before [pts], or null when it has fallen out of the ring. */
  fun keyAtOrBefore(seg: Int, pts: Long): KeyEntry? = lock.withLock { index.keyAtOrBefore(seg, pts, oldest) }

  /** The key frame [lagPts] behind the newest one already received. */
  fun liveKey(seg: Int, lagPts: Long): KeyEntry? = lock.withLock { index.liveKey(seg, lagPts) }

  fun behindMs(seg: Int, pts: Long): Long = lock.withLock { index.behindMs(seg, pts, clock()) }

  /** How far behind live the oldest kept key sits. */
  fun oldestBehindMs(): Long = lock.withLock { index.oldestBehindMs(oldest, clock()) }

  fun atEdge(seg: Int, pts: Long): Boolean = lock.withLock { index.atEdge(seg, pts) }

  fun nearHead(seg: Int, pts: Long): Boolean = lock.withLock { index.nearHead(seg, pts) }

  /** The backlog a reading position shows, paced out against its arrival clock. */
  fun shownBehindMs(seg: Int, pts: Long, playing: Boolean): Long = lock.withLock {
    index.shownBehindMs(seg, pts, clock(), playing)
  }

  /** Where [behindMs] behind live lands in the buffer. */
  fun locate(behindMs: Long): Spot? = lock.withLock { index.locate(behindMs, oldest, clock()) }

  fun gapsBehindMs(): List<Long> = lock.withLock { index.gapsBehindMs(oldest, clock()) }

  fun keyCount(): Int = lock.withLock { index.entries.size }

  fun segments(): List<SegmentInfo> = lock.withLock {
    index.segments.map { SegmentInfo(it.id, it.base, it.open, it.evicted, it.inPlaylist, it.endedBy) }
  }

  fun forget(ids: Collection<Int>) = lock.withLock { index.forget(ids) }

  /** Ids of the segments evicted by buffer wrap, in order. */
  fun evicted(): List<Int> = lock.withLock {
    index.evict(oldest)
    index.segments.filter { it.evicted }.map { it.id }
  }

  /**
   * Bind [reader] to a segment at [position] — a handler calls this once before
   * reading. 0 means the segment's start, with its header when it needs one. An
   * open waits until the segment's base is known and, while the segment is still
   * open, until its key mode is known or [KEY_MODE_WAIT_MS] has passed. A position
   * that has fallen out of the ring reads on from the oldest kept key, prefixed
   * with the header.
   */
  fun open(reader: Any, seg: Int, position: Long): Opened = lock.withLock {
    // The deadline is fixed before the loop so repeated wakeups do not extend the key-mode wait
    // past KEY_MODE_WAIT_MS.
    val abandon = System.nanoTime() + KEY_MODE_WAIT_MS * 1_000_000
    while (!closed) {
      val known = index.segment(seg) ?: throw IOException("timeshift segment $seg is gone")
      // A closed segment no longer waits for its key mode, since no more data can settle it.
      if (known.base != null &&
          (known.allowNonIdr != null || !known.open || System.nanoTime() > abandon)) {
        break
      }
      dead?.let { throw it }
      await()
    }
    if (closed) throw InterruptedIOException("timeshift closed")
    val segment = checkNotNull(index.segment(seg))
    val oldestKept = maxOf(segment.start, oldest)
    val opened = when {
      // Position 0 gets the segment start plus its header only while the start is still in the
      // ring.
      position == 0L && segment.start >= oldest -> Opened(
          segment.start,
          segment.header.takeIf { segment.needsHeader },
      )
      // Fell out of the ring: continue from the oldest entry we still have.
      position < oldestKept -> {
        val key = index.firstKey(seg, oldestKept)
        // With no key left in range, reading resumes at the oldest kept position aligned up,
        // prefixed with the header so a decoder can restart.
        Opened(key?.offset ?: RingMath.alignUp(oldestKept), segment.header)
      }
      else -> Opened(RingMath.alignDown(position), null)
    }
    readers[reader] = opened.start
    // One read-only handle per reader, so readers seek independently of the writer's file.
    handles.computeIfAbsent(reader) { RandomAccessFile(file, "r") }
    opened
  }

  /** The start [open] chose for [reader]. */
  class Opened(val start: Long, val prefix: ByteArray?)

  /**
   * Read from [pos] in segment [seg], blocking until unwritten bytes arrive:
   * followed while [seg] is still filling, the boundary to the next segment once
   * it has closed. Returns -1 once that next segment is visible in the playlist;
   * until then the reader waits. A reader that has fallen more than one buffer
   * behind is cut off rather than served bytes the writer has already replaced.
   */
  @Throws(IOException::class)
  fun read(reader: Any, seg: Int, pos: Long, buf: ByteArray, off: Int, len: Int): Int {
    /**
     * The handle and the available count are taken under one lock hold, while the file copy itself
     * runs unlocked so the writer is never blocked by a slow reader.
     */
    val (handle, count) = lock.withLock { handles[reader] to available(seg, pos, len) }
    if (count == -1) return -1
    val raf = handle ?: throw IOException("timeshift reader not open")
    /**
     * Bytes below reserved minus capacity may already be overwritten; the check runs before the
     * copy and again after, since the writer can advance while the copy is in progress.
     */
    if (pos < reserved - capacity) throw IOException("timeshift reader overrun at $pos (head $head)")
    var done = 0
    while (done < count) {
      val position = pos + done
      // The read uses the current capacity rather than a captured one; the wrap point can move
      // between chunks only while a grow is allowed, which requires reserved at or below the old
      // size.
      val n = RingMath.firstSpan(position, count - done, capacity)
      raf.seek(RingMath.ringPos(position, capacity))
      raf.readFully(buf, off + done, n)
      done += n
    }
    // The writer moved during the copy and may have covered those bytes.
    if (pos < reserved - capacity) throw IOException("timeshift reader overrun at $pos (head $head)")
    lock.withLock { readers[reader] = pos + count }
    return count
  }

  private fun available(seg: Int, pos: Long, len: Int): Int {
    while (!closed) {
      val segment = index.segment(seg) ?: throw IOException("timeshift segment $seg is gone")
      // An open segment is readable up to head; a closed one stops at its recorded end even though
      // later bytes belong to the next segment.
      val limit = if (segment.open) head else segment.end
      if (pos < limit) return minOf(len.toLong(), limit - pos).toInt()
      if (!segment.open) {
        val next = index.next(segment)
        // End of segment is reported only once the next segment is in the playlist; until then the
        // reader keeps waiting, so a player is not handed an end before it can follow on.
        if (next != null && next.inPlaylist) return -1
      }
      dead?.let { throw it }
      await()
    }
    throw InterruptedIOException("timeshift closed")
  }

  fun release(reader: Any) = lock.withLock {
    readers.remove(reader)
    handles.remove(reader)?.runCatching { close() }
    changed.signalAll()
  }

  private fun await() {
    try {
      // The wait is bounded to 100 ms so closed, dead and deadline checks are re-run even without
      // a signal.
      changed.await(100, TimeUnit.MILLISECONDS)
    } catch (e: InterruptedException) {
      // The interrupt flag is restored before converting to an InterruptedIOException so callers
      // up the stack can still see it.
      Thread.currentThread().interrupt()
      throw InterruptedIOException("timeshift read cancelled")
    }
  }

  override fun close() {
    lock.withLock {
      closed = true
      handles.values.forEach { it.runCatching { close() } }
      handles.clear()
      changed.signalAll()
    }
    // The writer's file is closed outside the lock so a waiting holder is not kept behind the
    // close.
    runCatching { raf.close() }
  }

  /** Attaches backing storage to a file the ring has opened. */
  fun interface Allocator {
    @Throws(IOException::class)
    fun allocate(file: RandomAccessFile, from: Long, to: Long)

    companion object {
      /** The default: sets the file length to the new size. */
      val SET_LENGTH = Allocator { file, _, to -> file.setLength(to) }
    }
  }

  companion object {
    /** How long an open waits for a still-open segment's key mode before opening anyway. */
    const val KEY_MODE_WAIT_MS = 3_000L

    /** [read]'s result once the segment has ended and the next one is in the playlist. */
    const val END = -1

    val GROWER = Executor { task ->
      Thread(task, "YagiShiftGrow").apply {
        isDaemon = true
      }.start()
    }
  }
}
