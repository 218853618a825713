/*
 * Plays a fixed two-block tone sequence through the MIDP tone device. Each playMelody call closes
 * any earlier player, builds a new one, sets full volume and starts the sequence unless the device
 * reports muting. Any exception is swallowed.
 */
package ValvaRio;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;

public final class TonePlayer
{
	Player player;
	ToneControl toneControl;
	VolumeControl volumeControl;
	
	byte tempo=50;
	byte shortBeat=5;
	byte rootNote = 70;
	/**
	 * Field initialisers run in order, so these are fixed semitone offsets from rootNote: 70 gives
	 * 72, 74, 75 and 77.
	 */
	byte secondNote=(byte)(rootNote+2);
	byte thirdNote=(byte)(rootNote+4);
	byte fourthNote=(byte)(rootNote+5);
	byte fifthNote=(byte)(rootNote+7);
	byte restNote=-1; //silence

	byte[] melody = {
		ToneControl.VERSION , 1,
		ToneControl.TEMPO, tempo,
		ToneControl.BLOCK_START, 0,
		fifthNote, shortBeat, restNote, shortBeat, fourthNote, shortBeat, restNote, shortBeat,
		fifthNote, shortBeat, restNote, shortBeat, fourthNote, shortBeat, restNote, shortBeat,
		ToneControl.BLOCK_END, 0,

		ToneControl.BLOCK_START, 1,
		fifthNote, shortBeat, fourthNote, shortBeat,
		thirdNote, shortBeat, secondNote, shortBeat,
		rootNote, shortBeat, secondNote, shortBeat,
		thirdNote, shortBeat, fourthNote, shortBeat,
		fifthNote, shortBeat, ToneControl.BLOCK_END,1,
		ToneControl.PLAY_BLOCK, 0, ToneControl.PLAY_BLOCK,1
	};

	public final void playMelody()
	{
		try
		{
			if(player!=null) player.close();
			player=null;
			player=Manager.createPlayer("device://tone");
			player.realize();

			volumeControl=null;
			volumeControl=(VolumeControl)player.getControl("VolumeControl");
			toneControl=null;
			toneControl=(ToneControl)player.getControl("ToneControl");

			// When muted, the player stays realized, but no sequence is set or started.
			if(volumeControl.isMuted()==false)
			{
				volumeControl.setLevel(100);
				toneControl.setSequence(melody);
				player.start();
			}
		}catch(Exception ex){}
	}
}
