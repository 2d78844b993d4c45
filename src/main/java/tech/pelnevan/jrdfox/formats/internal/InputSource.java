package tech.pelnevan.jrdfox.formats.internal;

import java.io.IOException;

/**
 * Represents an abstract source of Unicode character code points that can
 * remember a snapshot and then return to the remembered snapshot (with
 * cost proportional to the number of code points read since the snapshot was
 * remembered).
 */
public abstract class InputSource {

	/**
	 * The code points read since the most recent snapshot was taken, which
	 * are returned again after the snapshot is restored.
	 */
	protected int[] m_bufferedCodePoints = new int[10];
	
	/**
	 * The position in {@link #m_bufferedCodePoints}, where the next
	 * character code point should be read.
	 */
	protected int m_current = 0;

	/**
	 * The position in {@link #m_bufferedCodePoints} one point after the last
	 * buffered code point.
	 */
	protected int m_afterLast = 0;
	
	/**
	 * Whether characters code points should be added to the buffer.
	 */
	protected boolean m_doBuffer = false;

	/**
	 * Called when we want to start looking ahead of time to a particular
	 * position.
	 */
	public int takeSnapshot() {
		// Returns the buffer index to pass to restoreSnapshot. Code points read from now on are
		// kept so they can be replayed.
		m_doBuffer = true;
		return m_current;
	}

	/**
	 * Called when we want to go back to a particular position during
	 * looking ahead of time.
	 */
	public void restoreSnapshot(int snapshot) {
		m_doBuffer = false;
		// Rewinds to the snapshot. If nothing was buffered after it, the buffer is emptied so it
		// does not grow across snapshots.
		m_current = snapshot;
		if (m_current >= m_afterLast) {
			m_current = 0;
			m_afterLast = 0;
		}
	}

	/**
	 * Called when we want to "commit" the current position during
	 * looking ahead of time.
	 */
	public void stopBuffering() {
		// Keeps any code points not yet replayed, and resets the buffer only when all of them have
		// been consumed.
		m_doBuffer = false;
		if (m_current >= m_afterLast) {
			m_current = 0;
			m_afterLast = 0;
		}
	}

	/**
	 * Reads and returns the next Unicode code point, or -1 if the underlying
	 * source has no more characters.
	 *
	 * @return the next Unicode code point or -1 if the end of the source is
	 *				 reached
	 * @throws IOException
	 */
	public int nextCodePoint() throws IOException {
		int result;
		if (m_current < m_afterLast) {
			result = m_bufferedCodePoints[m_current++];
			// Without buffering, a fully replayed buffer is reset, so the next read comes from the
			// source again.
			if (!m_doBuffer) {
				if (m_current >= m_afterLast) {
					m_current = 0;
					m_afterLast = 0;
				}
			}
		}
		else {
			if (m_doBuffer) {
				result = readNextCodePoint();
				// Grows the buffer by half when full, as in 10, 15, 22. End of input (-1) is
				// stored like any other value.
				if (m_current >= m_bufferedCodePoints.length) {
					int[] newArray = new int[m_bufferedCodePoints.length * 3 / 2];
					System.arraycopy(m_bufferedCodePoints, 0, newArray, 0, m_bufferedCodePoints.length);
					m_bufferedCodePoints = newArray;
				}
				m_bufferedCodePoints[m_current++] = result; 
				m_afterLast = m_current;
			}
			else 
				result = readNextCodePoint();
		}
		return result;
	}

	/**
	 * Reads and returns the next character code point.
	 *
	 * @return the next character code point
	 * @throws IOException	 
	 */
	protected abstract int readNextCodePoint() throws IOException;

}
