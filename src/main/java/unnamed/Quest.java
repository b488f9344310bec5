package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A quest of /bin/table.bin: type (0 main, else side), title, description, the texts shown on
 * accepting and on handing in, two rewards {type, value}, an item and an equipment reward with
 * their counts (-32768: none). status: 0 new, 1 accepted, 99 done, 100 handed in.
 */
public final class Quest {

	public static Quest[] all = new Quest[0];

	public int status;
	public int type;
	public String title;
	public String description;
	public String acceptText;
	public String finishText;
	public int rewardType1;
	public int rewardValue1;
	public int rewardType2;
	public int rewardValue2;
	public short itemId;
	public int itemCount;
	public short equipId;
	public int equipCount;

	/**
	 * The field order must match the file exactly. status is not read, so it starts at 0 (new)
	 * until a save sets it.
	 */
	Quest(DataInputStream in) throws IOException {
		type = in.readByte();
		title = in.readUTF();
		description = in.readUTF();
		acceptText = in.readUTF();
		finishText = in.readUTF();
		rewardType1 = in.readShort();
		rewardValue1 = in.readShort();
		rewardType2 = in.readShort();
		rewardValue2 = in.readShort();
		// Read as signed shorts, so -32768 (none) survives.
		itemId = in.readShort();
		itemCount = in.readShort();
		equipId = in.readShort();
		equipCount = in.readShort();
	}
}
