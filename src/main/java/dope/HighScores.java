package dope;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * Keeps up to MAX_SCORES scores in descending order, one 8-byte record per score, record ID = rank
 * + 1.
 */
public class HighScores {

	private static final int MAX_SCORES = 5;
	private static final String FILE_NAME = "dw_scores";

	private RecordStore scoreStore;
	private Vector scoreVector = new Vector();
	private int numScores;
	private boolean addedScore;

	public HighScores() {
		readFile();
	}

	public int getNumScores() {
		return numScores;
	}

	public String getTitle() {
		if (numScores == MAX_SCORES)
			return "Top 5 Scores";
		else
			return "High Scores";
	}

	/**
	 * Inserts in memory, writes the whole list back, then reloads. Returns false when newScore
	 * beats none of MAX_SCORES stored scores, or when the write fails.
	 */
	public boolean addScore(long newScore) {
		addedScore = true;
		insertScoreAt(0, newScore);
		closeFile();
		readFile();
		return addedScore;
	}

	public Vector getScores() {
		return scoreVector;
	}

	// Recursively find a score smaller than newScore then insert in that posn
	private int insertScoreAt(int index, long newScore) {
		if (index == MAX_SCORES) {
			addedScore = false;
			return index;
		}
		if (index >= scoreVector.size()) {
			scoreVector.addElement(new Long(newScore));
			return index;
		}
		else {
			long nextScore = ((Long)scoreVector.elementAt(index)).longValue();
			if (newScore > nextScore)
				scoreVector.insertElementAt(new Long(newScore), index);
			else
				insertScoreAt(++index, newScore);
		}
		return index;
	}

	private byte[] longToByteArray(Long l) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		(new DataOutputStream(bos)).writeLong(l.longValue());
		return bos.toByteArray();
	}

	public Long byteArrayToLong(byte[] b) throws IOException {
		ByteArrayInputStream bis = new ByteArrayInputStream(b);
		long l = (new DataInputStream(bis)).readLong();
		return new Long(l);
	}

	private void closeFile() {
		try {
			for (int i = 0; i < scoreVector.size(); i++) {
				byte[] recordData = longToByteArray((Long)scoreVector.elementAt(i));
				// Record IDs start at 1, so rank i lives in record i+1; extra ranks are appended.
				if (i < scoreStore.getNumRecords())
					scoreStore.setRecord(i+1, recordData, 0, recordData.length);
				else
					scoreStore.addRecord(recordData, 0, recordData.length);
			}
			scoreStore.closeRecordStore();
		}
		catch (Exception e) {
			// Nothing is reported as added when the write fails, and the store is still closed.
			numScores = 0;
			addedScore = false;
			try { scoreStore.closeRecordStore(); } catch (Exception c) {}
		}
	}

	/**
	 * Opens the store, creating an empty one on first run. Only the first MAX_SCORES records are
	 * read, and any failure leaves an empty list.
	 */
	private void readFile() {
		numScores = 0;
		scoreVector.removeAllElements();
		try {
			scoreStore = RecordStore.openRecordStore(FILE_NAME, true);
			numScores = scoreStore.getNumRecords();
			if (numScores > MAX_SCORES) numScores = MAX_SCORES;
			for (int i=1; i<=numScores; i++)
				scoreVector.addElement(byteArrayToLong(scoreStore.getRecord(i)));
		}
		catch (Exception e) { numScores = 0; }
	}

}
