/*
 * Loads a firmware image from a stream into memory, appends a one-byte XOR checksum and slices the
 * result into blocks made of 20-byte chunks so it can be sent piece by piece. The constructor
 * reads the whole image at once. setFileBlockSize must then run before getBlock, getNumberOfBlocks
 * or getTotalChunkCount give usable values, because only it builds the block table. MTU and patch
 * size only feed the chunk-size calculation in updateFileChunkSize.
 */
package com.zendavia.smartpillow.util;

import com.zendavia.smartpillow.SmartPillowApp;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class FirmwareFile {
	public static final int DEFAULT_MTU = 23;
	
	private int fileBlockSize = 0;// 分块大小
	/**
	 * Stays -1 until setFileBlockSize computes it.
	 */
	private int numberOfBlocks = -1;// 分块数
	private int chunksPerBlockCount;// 每块有多少hex块
	private int totalChunkCount;// 总hex块数
	/**
	 * Indexed as [block][chunk][byte] and built only by setFileBlockSize.
	 */
	private byte[][][] blocks;// ota 数据
	
	private int patchDataSize = 20;// 每次发送数据的大小
	private int fileChunkSize = 20;// hex chunk文件块大小，每次发送的大小
	private int mtu = DEFAULT_MTU;//mtu

	private InputStream inputStream;
	private int bytesAvailable;
	private byte[] bytes;
	private byte crc;

	public FirmwareFile(InputStream inputStream) throws IOException {
		this.inputStream = inputStream;
		// The image length is taken from available() at construction, and exactly that many bytes
		// are then read.
		bytesAvailable = this.inputStream.available();
		initData();
	}

	private void initData() throws IOException{
		// The extra slot holds the checksum, so getNumberOfBytes reports the image length plus
		// one.
		bytes = new byte[bytesAvailable + 1];
		// 一次read可能读不满available()报的字节数, readFully读满为止
		new DataInputStream(inputStream).readFully(bytes, 0, bytesAvailable);
		// getCrc only XORs the first bytesAvailable bytes, so the checksum slot itself is never
		// part of the sum.
		crc = getCrc();
		bytes[bytesAvailable] = crc;
	}
	public int getFileBlockSize() {
		return fileBlockSize;
	}

	public int getNumberOfBytes() {
		return bytes.length;
	}

	public int getMtu() {
		return mtu;
	}

	public void setMtu(int mtu) {
		this.mtu = mtu;
	}
	public void setPatchDataSize(int pdu) {
		this.patchDataSize = pdu;
	}

	public int getPatchDataSize() {
		return patchDataSize;
	}
	
	public void updateFileChunkSize() {
		// Caps the chunk at MTU minus 3: with the default MTU 23 and patch size 20 the result is
		// 20, and an MTU of 20 would give 17.
		fileChunkSize = Math.min(patchDataSize, mtu - 3);
	}

	public void setFileBlockSize(int fileBlockSize) {
		this.fileBlockSize = fileBlockSize;
		// fileBlockSize must be positive. Example: a 1000-byte image plus checksum is 1001 bytes;
		// a block size of 240 gives 12 chunks per block and ceil(1001/240) = 5 blocks.
		chunksPerBlockCount = (int) Math.ceil(fileBlockSize / 20.0);
		numberOfBlocks = (int) Math.ceil(bytes.length * 1.0 / this.fileBlockSize);
		initBlocks();
	}

	private void initBlocksSuota() {
		int totalChunkCounter = 0;
		blocks = new byte[numberOfBlocks][][];
		int byteOffset = 0;
		int blockSize, chunkSize;
		for (int i = 0; i < numberOfBlocks; i++) {
			blockSize = fileBlockSize;
			if ((i + 1) == numberOfBlocks) {//最后一个块
				// The last block takes the remainder, which is 1001 - 4*240 = 41 bytes in the
				// example, split into chunks of 20, 20 and 1.
				blockSize = bytes.length - i * fileBlockSize;
			}
			int numberOfChunksInBlock = (int) Math.ceil(blockSize / 20.0);
			int chunkNumber = 0;
			blocks[i] = new byte[numberOfChunksInBlock][];
			for (int j = 0; j < blockSize; j += 20) {
				chunkSize = 20;
				//判断如果数组越界
				if ((byteOffset + 20) > bytes.length) {
					chunkSize = bytes.length - byteOffset;
				}
				//判断如果是不足20的包
				else if ((j + 20) > (blockSize)) {
					chunkSize = fileBlockSize % 20;
				}
				byte[] chunk = Arrays.copyOfRange(bytes, byteOffset, byteOffset + chunkSize);
				blocks[i][chunkNumber] = chunk;
				byteOffset += chunkSize;
				chunkNumber++;
				totalChunkCounter++;
			}
		}
		// For the example this is 4 full blocks of 12 chunks plus 3, which is 51.
		totalChunkCount = totalChunkCounter;
	}

	private void initBlocks() {
		initBlocksSuota();
	}

	public byte[][] getBlock(int index) {
		return blocks[index];
	}
	
	public void close() {
		if(inputStream != null) {
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public int getNumberOfBlocks() {
		return numberOfBlocks;
	}

	public int getChunksPerBlockCount() {
		return chunksPerBlockCount;
	}

	public int getTotalChunkCount() {
		return totalChunkCount;
	}

	private byte getCrc() throws IOException {
		byte crcCode = 0;
		int i, intVal;
		Byte byteValue;
		// XOR of every image byte; for example, 0x01 and 0x03 give 0x02.
		for (i = 0; i < bytesAvailable; i++) {
			byteValue = bytes[i];
			intVal = byteValue.intValue();// each byte convert to int
			crcCode = (byte) (crcCode ^ intVal);// crcCode accumulates XOR
												// with file byte
		}
		return crcCode;
	}

	public static FirmwareFile getByFileName(String filename) throws IOException {
		LogUtil.log("getByFileName filename:" + filename);
		FirmwareFile firmwareFile = null;
		// The asset stream stays open inside the returned FirmwareFile, and the caller releases it
		// with close.
		InputStream is = SmartPillowApp.getInstance().getAssets().open(filename);
		firmwareFile = new FirmwareFile(is);
		return firmwareFile;
	}

	public static Map list() {
		Map map = new HashMap();
		return map;
	}
}
