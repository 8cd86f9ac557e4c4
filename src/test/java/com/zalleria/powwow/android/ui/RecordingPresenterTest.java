package com.zalleria.powwow.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;
import com.zalleria.powwow.android.AppTest;
import com.zalleria.powwow.android.R;
import com.zalleria.powwow.android.models.DataTask;
import com.zalleria.powwow.android.provider.DataManager;
import com.zalleria.powwow.android.util.Utils;

import android.media.MediaRecorder;

import com.googlecode.mp4parser.MemoryDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;
import com.zalleria.powwow.android.pdf.ContentManager;
import com.zalleria.powwow.android.util.ActionRecorder;
import com.zalleria.powwow.android.util.player.PlayList;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

@Config(shadows = RecordingPresenterTest.Microphone.class)
public class RecordingPresenterTest extends AppTest {

	/** A two-page lesson note kept in the local store, as a new note leaves it. */
	static long addNote(String title) throws Exception {
		Utils.mApps.loadData(); // the local store, as the start (Wenote.loadData / Main) opens it
		long idx = System.currentTimeMillis();
		File dir = new File(Utils.mApps.HOME_PATH + "/" + idx);
		dir.mkdirs();
		Document doc = new Document();
		PdfWriter.getInstance(doc, new FileOutputStream(new File(dir, "lesson.pdf")));
		doc.open();
		doc.add(new Paragraph("page one"));
		doc.newPage();
		doc.add(new Paragraph("page two"));
		doc.close();
		DataManager.insertTask(idx, title, "owner", "lesson.pdf", "2026-01-01 10:00:00", 0L, 2, 2, "", true, "1", "1", "0");
		return idx;
	}

	/** Opens a stored task as the task list's opener does (TaskManager: merge the sound parts, then the viewer). */
	static ViewerActivity open(long idx) {
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).get();
		TaskManager tasks = new TaskManager(host, 0);
		Utils.mApps.selectTaskIdx = idx;
		tasks.combineSoundFiles(Utils.mApps.tasklist.get(idx));
		Utils.mApps.isViwerMode = false;
		Intent intent = new Intent(host, ViewerActivity.class);
		ViewerActivity.setArguments(intent, idx, false, null);
		return Robolectric.buildActivity(ViewerActivity.class, intent).setup().get();
	}

	/** waitFor with room for this machine's slow dialogs and background tasks. */
	static void await(String what, java.util.function.BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 150000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	static void stroke(ViewerActivity viewer) throws InterruptedException {
		View view = viewer.mDocView;
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		Thread.sleep(120);
		for (int i = 1; i <= 5; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100 + i * 20, 100 + i * 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 200, 150, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Records a lesson on a new note (a stroke, the sound paused once, a page change) and returns the stored recording task. */
	static DataTask record(String title) throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
		ViewerActivity viewer = open(addNote(title));
		viewer.findViewById(R.id.recButton).performClick();
		assertTrue(viewer.mDocManager.getActionRecorder().isRecording());
		viewer.findViewById(R.id.btnPen).performClick(); // the pen popover opens; a second tap closes it and picks the pen
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		viewer.findViewById(R.id.btnPen).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		stroke(viewer);
		viewer.findViewById(R.id.btn_playpause).performClick(); // pause: the first sound part ends
		viewer.findViewById(R.id.btn_playpause).performClick(); // resume: a second part
		viewer.findViewById(R.id.btnNaviRight).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		viewer.findViewById(R.id.recButton).performClick();
		String stored = Utils.getString(R.string.alert_stored_recordings);
		await("recording stored", () -> stored.equals(ShadowToast.getTextOfLatestToast()));
		viewer.finish();

		// The recording is a type 5 task in the local store, its folder holding the packets and the sound.
		DataManager.loadTaskList();
		DataTask rec = null;
		for (DataTask t : Utils.mApps.tasklist.values())
			if (t.task_type == 5 && t.task_title.equals(title + "-1"))
				rec = t;
		assertNotNull(rec);
		return rec;
	}

	/** Record a stroke and a page change with sound (paused once), keep it as a recording task, play it back, pause, stop. */
	@Test
	public void recordsALessonAndPlaysItBack() throws Exception {
		DataTask rec = record("Lesson");
		File dir = new File(Utils.mApps.HOME_PATH + "/" + rec.task_idx);
		String packets = new String(Files.readAllBytes(new File(dir, "packet.dat").toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(packets.contains("\"began\"") && packets.contains("\"Ended\"") && packets.contains("\"chagecurrentpage\""));
		assertTrue(new File(dir, ActionRecorder.getSoundFile(1, rec.task_idx).getName()).exists());

		// Played back: the two sound parts are merged into one, and the stroke and the page change come back.
		ViewerActivity player = open(rec.task_idx);
		assertTrue(new File(dir, "sound.mp4").length() > 0);
		player.findViewById(R.id.btn_playpause).performClick();
		ContentManager contents = player.mDocManager.getContentManager();
		await("stroke replayed", () -> strokes(contents) == 1);
		await("page change replayed", () -> player.mDocView.currentpage == 1);
		player.findViewById(R.id.btn_playpause).performClick();
		await("paused", () -> player.mDocManager.getPlayList().isPause());
		player.findViewById(R.id.btn_playstop).performClick();
		assertTrue(player.mDocManager.getPlayList().isStopd());
		assertEquals(0, strokes(contents));
	}

	/** With auto replay on, a recording played to its end starts again; after a stop, the slider seeks into it, the stroke comes back, and its end starts it again. */
	@Test
	public void autoReplaysAndSeeks() throws Exception {
		long idx = record("Seek").task_idx;
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		ViewerActivity player = open(idx);
		PlayList playList = player.mDocManager.getPlayList();
		ContentManager contents = player.mDocManager.getContentManager();
		player.findViewById(R.id.btnAutoReplay).performClick();
		player.findViewById(R.id.btn_playpause).performClick();
		await("stroke replayed", () -> strokes(contents) == 1);
		await("end reached", () -> strokes(contents) == 0);
		await("played again", () -> playList.isPlaying() && strokes(contents) == 1);

		player.findViewById(R.id.btn_playstop).performClick();
		assertEquals(0, strokes(contents));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // the player goes back to the start
		SeekBar slider = player.mPageSlider;
		SeekBar.OnSeekBarChangeListener listener = shadowOf(slider).getOnSeekBarChangeListener();
		listener.onStartTrackingTouch(slider);
		slider.setProgress(slider.getMax() / 2);
		listener.onStopTrackingTouch(slider);
		await("seeked", () -> playList.isPlaying() && strokes(contents) == 1 && player.mDocView.currentpage == 1);
		assertTrue(playList.player.getCurrentPosition() >= 30000);
		await("end reached after the seek", () -> strokes(contents) == 0);
		await("played again after the seek", () -> playList.isPlaying() && strokes(contents) == 1);

		listener.onStartTrackingTouch(slider); // the viewer closes while a seek is still to finish
		slider.setProgress(slider.getMax() / 4);
		listener.onStopTrackingTouch(slider);
		java.util.concurrent.Future<?> seek = org.robolectric.util.ReflectionHelpers.getField(org.robolectric.util.ReflectionHelpers.getField(player, "seekTask"), "mFuture");
		while (!seek.isDone())
			Thread.sleep(10);
		controller(player).pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static int strokes(ContentManager contents) {
		int[] n = { 0 };
		contents.loopAct((key, content) -> { n[0]++; return true; });
		return n[0];
	}

	/** Recording is refused in offline (private) mode, and the recorder stays stopped. */
	@Test
	public void recordingRefusedInOfflineMode() throws Exception {
		ViewerActivity viewer = open(addNote("Private"));
		viewer.findViewById(R.id.btnBottomOption).performClick();
		assertTrue(Utils.mApps.isOfflineMode());
		viewer.findViewById(R.id.recButton).performClick();
		assertEquals(Utils.getString(R.string.alert_not_available_recording_offline_mode), ShadowToast.getTextOfLatestToast());
		assertTrue(viewer.mDocManager.getActionRecorder().isStoped());
		viewer.findViewById(R.id.btnBottomOption).performClick();
	}

	/** The microphone: Robolectric's recorder, writing a short AAC sound file where the app asked for it. */
	@Implements(MediaRecorder.class)
	public static class Microphone extends ShadowMediaRecorder {
		@Implementation
		protected void stop() {
			super.stop();
			try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
				byte[] adts = new byte[20 * 16];
				for (int f = 0; f < 20; f++) {
					int o = f * 16, len = 16;
					byte[] h = { (byte) 0xFF, (byte) 0xF1, (byte) 0x50, (byte) (0x40 | (len >> 11)), (byte) (len >> 3), (byte) (((len & 7) << 5) | 0x1F), (byte) 0xFC };
					System.arraycopy(h, 0, adts, o, 7);
				}
				Movie movie = new Movie();
				movie.addTrack(new AACTrackImpl(new MemoryDataSourceImpl(adts)));
				new DefaultMp4Builder().build(movie).writeContainer(out.getChannel());
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** A viewer the system closes while it records in offline (private) mode cancels the recording, and its record button goes back to idle. */
	@Test
	public void closedWhileRecordingOfflineCancels() throws Exception {
		ViewerActivity viewer = open(addNote("Cut"));
		android.widget.ImageButton rec = (android.widget.ImageButton) viewer.findViewById(R.id.recButton);
		rec.performClick();
		viewer.findViewById(R.id.btnBottomOption).performClick();
		assertEquals(R.anim.menu_rec, shadowOf(rec.getDrawable()).getCreatedFromResId());
		controller(viewer).pause().stop().destroy();
		Utils.mApps.setOfflineMode(false);
		assertTrue(viewer.mDocManager.getActionRecorder().isStoped());
		assertEquals(R.drawable.rec_ing, shadowOf(rec.getDrawable()).getCreatedFromResId());
	}
}
