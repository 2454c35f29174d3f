/**
 * Another player on the map: data[0] facing (even draws mirrored), data[1] image index into
 * MapScene.npcImages, data[6] and data[7] tile x and y; labels[0] is the name.
 */
final class Npc {
	byte[] data = new byte[8];
	String[] labels = new String[1];
}
