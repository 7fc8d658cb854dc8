package com.altemex.edu.oraleval.sdk.sep15.utils;

import cn.yunzhisheng.oraleval.sdk.OpusEncoder;

import com.altemex.edu.oraleval.sdk.sep15.handlers.VoiceSource;
import com.altemex.edu.oraleval.sdk.sep15.intf.ISDK;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

/**
 * THIS holds the Store most recently constructed.
 */
public class Store {

    final static String TAG = "Store";
    public static Store THIS;
    /**
     * These is consumers who would get the PCMStore,
     * in turn, the consumer may free the pcm to release
     * the occupied resources of the PCMPack if it
     * has finished its using.
     *
     * @see PCMStore#free(int)
     */
    public static enum Consumer {
        onlinePriv, onlineHttp, offline
    }

    public PCMStore pcm;
    public OpusStore opus;

    /**
     * PCMStore stores the PCMPack generated from VoiceSource.You can
     * get the amount of pcm via the byteCount or packCount function. And get
     * the pcm via the get(int, Consumer) function.
     */
    public static class PCMStore {
        LinkedList<byte[]> _pcms = new LinkedList<byte[]>();

        public void append(byte[] pcm) {
            LogBuffer.ONE.i(TAG, "store "+pcm.length+"pcm");
            _pcms.add(pcm);
        }

        public int byteCount() {
            // Counts packs times PCM_PACK_LEN, so it assumes every pack has that length. Packs
            // that were taken or freed still count.
            return _pcms.size() * VoiceSource.PCM_PACK_LEN;
        }

        public int packCount() {
			return _pcms.size();
		}

        /**
         * The offline consumer takes the pack: its slot is set to null, so a later get at that
         * index returns null. Slots are replaced rather than removed, which keeps every index
         * stable.
         */
        public byte[] get(int index, Consumer to) {
			byte[] pack = _pcms.get(index);
			if (to.equals(Consumer.offline)) {
				_pcms.set(index, null);
			}
			return pack;
		}

        public void free(int index) {
			// Frees by replacing the slot with an empty array, for the same index stability.
			_pcms.set(index, new byte[0]);
		}
    }

    /**
     * OpusStore stores the Opus encoded by PCMPack. You can
     * get the amount of Opus data via the byteCount or packCount function.
     * Get the Opus encoded data via the get() fuction.
     *
     */
    public static class OpusStore {
        public LinkedList<byte[]> _opus = new LinkedList<byte[]>();
        OpusEncoder encoder = new OpusEncoder();
        int totalByteCount = 0;
        /**
         * Encodes the given pcm in frames of 640 bytes; each encoded frame is
         * stored with a two-byte little-endian length prefix and passed to the
         * caller's callback.
         *
         * @param pcm
         * @param caller
         */
        public void encodeAppend(byte[] pcm, ISDK caller) {
        	// encoded receives one encoded frame. Its size goes into a 2-byte little-endian
        	// prefix; for example, 300 bytes is written as 0x2C, 0x01.
        	byte[] encoded = new byte[1024]; 
        	byte[] buffer = new byte[640];
            int amountOpus = 0;
            for (int i = 0; i < pcm.length; i += 640) {
                // pcm.length must be a multiple of 640, or the copy for the last frame throws.
                System.arraycopy(pcm, i, buffer, 0, 640);
                int encodedSize = encoder.encode(buffer,encoded);
                byte[] frame=new byte[encodedSize+2];
                if (frame.length>0){
                    frame[0]= (byte) (encodedSize&0xff);
                }if (frame.length>1){
                frame[1]= (byte) ((0xff00 & encodedSize) >>8);
                }
                System.arraycopy(encoded,0,frame,2,encodedSize);
                amountOpus += frame.length;
                _opus.add(frame);
                // The callback runs once per frame, after that frame is stored.
                caller.cb().onOpusData(caller, frame, 0, frame.length);
                totalByteCount += frame.length;
            }
            LogBuffer.ONE.i(TAG, "store " + amountOpus + " opus");
        }

        public int byteCount() {
            return totalByteCount;
        }

        public int packCount() {
            return _opus.size();
        }

        public byte[] get(int index, Consumer from) {
            return _opus.get(index);
        }

        class OpusStream extends InputStream {

            private Consumer _consumer;

            public OpusStream(Consumer consumer) {
                _consumer = consumer;
            }

            @Override
            public void close() throws IOException {
            }

            int _idx = 0;
            @Override
            public int available() throws IOException {
                int result = 0;
                // Sums the lengths of all whole frames from _idx onward.
                for (int i = _idx; i < packCount(); i++) {
                    result += get(i, _consumer).length;
                }
                return result;
            }
            
            @Override
            public int read() throws IOException {
                byte[] b = new byte[1];
                int r = this.read(b);
                if (r > 0)
                    return b[0];
                else
                    return r;
            }

            @Override
            public int read(byte[] buffer, int offset, int count) {
                int accum = 0;
                while (_idx < packCount()) {
                    byte[] opus = get(_idx, _consumer);
                    if (count >= opus.length) {
                        System.arraycopy(opus, 0, buffer, offset, opus.length);
                        offset += opus.length;
                        count -= opus.length;
                        accum += opus.length;
                        _idx++;
                    } else {
                        break;
                    }
                }
                return accum;
            }
        }
    }

    public Store() {
        THIS = this;
        pcm = new PCMStore();
        opus = new OpusStore();
    }

    public void clear() {
        // After clear, every call on pcm or opus throws NullPointerException, while THIS still
        // refers to this Store.
        opus.encoder.destory();
        opus.encoder = null;
        pcm._pcms = null;
        opus._opus = null;
        pcm = null;
        opus = null;
    }

}
