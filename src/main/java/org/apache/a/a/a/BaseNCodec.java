package org.apache.a.a.a;

import java.util.Arrays;

/**
 * 编解码器抽象基类.
 */
public abstract class BaseNCodec {
    
    /**
     * 每个块单元的字节长度.
     */
    private final int unencodedBlockSize;
    
    /**
     * 每个单元的编码长度.
     */
    private final int encodedBlockSize;
    
    /**
     * 块大小.
     */
    protected final int lineLength;
    
    /**
     * 换行符大小.
     */
    private final int chunkSeparatorLength;
    
    /**
     * 填充字节.
     */
    protected final byte pad;

    /**
     * 默认的填充字节.
     */
    @Deprecated
    protected final byte PAD = 61; // 填充字节,即'='.

    /**
     * 构造一个编解码器.
     * 
     * @param unitBytes 每个单元的字节大小
     * @param unitEciodeSize 每个单元的编码大小
     * @param lineLength 行长度
     * @param lineSeparatorSize 换线符尺寸
     */
    protected BaseNCodec(final int unitBytes, final int unitEciodeSize, final int lineLength, final int lineSeparatorSize) {
        // Uses the default pad byte. A subclass that needs another pad calls the five-argument
        // constructor.
        this(unitBytes, unitEciodeSize, lineLength, lineSeparatorSize, (byte) 61); // 填充字节为'='.
    }
    
    /**
     * 构造一个编解码器,带指定填充字节.
     * 
     * @param unitBytes 每个单元的字节大小
     * @param unitEciodeSize 每个单元的编码大小
     * @param lineLength 行长度
     * @param lineSeparatorSize 换线符尺寸
     * @param pad 填充字节
     */
    protected BaseNCodec(final int unitBytes, final int unitEciodeSize, final int lineLength, final int lineSeparatorSize, final byte pad) {
        this.unencodedBlockSize = unitBytes;
        this.encodedBlockSize = unitEciodeSize;
        final boolean useChunking = lineLength > 0 && lineSeparatorSize > 0;
        // Block size is rounded down to a whole number of encoded units, e.g. lineLength 75 with
        // unit size 4 gives 72. It is 0, meaning no chunking, unless both lineLength and
        // lineSeparatorSize are positive.
        this.lineLength = useChunking ? lineLength / unitEciodeSize * unitEciodeSize : 0;
        // The separator length is kept even when chunking is off. getEncodedLength uses it only
        // when lineLength is positive.
        this.chunkSeparatorLength = lineSeparatorSize;
        this.pad = pad;
    }

    /**
     * 重置缓冲区的大小为原有的2倍; 缓冲区不存在时按默认大小创建.
     * 
     *  @param context 解码上下文
     *  @return  重置尺寸后的缓冲区
     */
    private byte[] resizeBuffer(final Context context) {
        if (null == context.buffer) {
            // The first allocation uses the size from getDefaultBufferSize() and resets both the
            // write and read positions to the start.
            context.buffer = new byte[this.getDefaultBufferSize()];
            context.pos = 0; // 当前写位置
            context.readPos = 0; // 当前读位置
        } else {
            // Growth doubles the length and copies the whole old array, so the write and read
            // positions stay valid in the new buffer.
            final byte newBuffer[] = new byte[context.buffer.length * 2];
            System.arraycopy(context.buffer, 0, newBuffer, 0, context.buffer.length);
            context.buffer = newBuffer;
        }
        return context.buffer;
    }

    /**
     * 获得默认的缓冲区大小.
     *
     * @return {@code 8192}
     */
    protected int getDefaultBufferSize() {
        // Subclasses may override this. It sets only the first allocation; every later growth
        // doubles whatever length the buffer has.
        return 8192;
    }

    /**
     * 返回缓冲里可用的字节数.
     * 
     * @param context 解码上下文
     * @return 缓冲区中可用的字节数
     */
    int available(final Context context) {
        // A dropped buffer counts as empty even though pos and readPos may still hold their last
        // values.
        if (context.buffer != null) {
            // The number of readable bytes is the write position minus the read position.
            return context.pos - context.readPos;
        }
        return 0;
    }

    /**
     * 处理输入数据; {@code inAvail}为负数时表示输入结束.
     * 
     * @param in 输入缓冲数组
     * @param inPos 输入起始位置
     * @param inAvail 可用输入长度
     * @param context 解码上下文
     */
    abstract void decode(byte[] in, int inPos, int inAvail, Context context);

    /**
     * 判断{@code octet}是否属于字母表.
     * 
     * @param octet 在调查的octet
     * @return {@code true} 如果 octet 是有效的, {@code false} 否则
     */
    protected abstract boolean isInAlphabet(byte octet);

    /**
     * 返回至少还能容纳{@code minCapacity}字节的缓冲区.
     *
     * @param minCapacity 最小容量,单位为字节.
     * @param context 解码上下文
     * @return 缓冲区,容量不足时大小为原来的两倍
     */
    protected byte[] ensureBufferSize(final int minCapacity, final Context context) {
        // This reallocates when there is no buffer, or when the space after the write position is
        // less than minCapacity.
        if ((context.buffer == null) || (context.buffer.length < context.pos + minCapacity)) {
            // Each call grows the buffer at most once, by doubling.
            return resizeBuffer(context);
        }
        return context.buffer;
    }

    /**
     * 从缓冲区读出结果到{@code dst}.
     * 
     * @param dst 解码后的数据
     * @param dstOffset dst偏移量
     * @param dstMaxLength dst的最大值
     * @param context 整合和保留所需编码之间的状态信息的对象
     * @return 成功拷贝的字节数; 缓冲区为空且已结束时返回-1
     */
    int readResults(final byte[] dst, final int dstOffset, final int dstMaxLength, final Context context) {
        // A null buffer means nothing has been written since the last full read.
        if (context.buffer != null) {
            final int available = available(context);
            final int length = Math.min(available, dstMaxLength);
            // At most dstMaxLength bytes are copied; e.g. 10 available with a maximum of 4 copies
            // 4 and moves the read position by 4.
            System.arraycopy(context.buffer, context.readPos, dst, dstOffset, length);
            context.readPos += length;
            // Once everything written has been read, the buffer is dropped, so available(context)
            // reports 0 and the next write allocates afresh.
            if (context.readPos >= context.pos) {
            	// 读计数和写计数一样,释放缓冲区
				context.buffer = null;
            }
            // This can be 0 when dstMaxLength is 0, even with bytes still buffered.
            return length;
        }
        // With no buffer this returns -1 only after end of input has been flagged, otherwise 0.
        return context.eof ? -1 : 0;
    }

    /**
     * 解码字节数组.
     *
     * @param pArray 要解码的字节数组
     * @return 包含解码后内容的字节数组; 输入为{@code null}或空时原样返回
     */
    public byte[] decode(final byte[] pArray) {
		// The same array object comes back, so the caller gets no fresh copy for these inputs.
		if (pArray == null || pArray.length == 0) {
			return pArray;
		}
        // Each call gets its own Context, so no buffer or position carries over between calls.
        final Context context = new Context();
        decode(pArray, 0, pArray.length, context);
        // The second call passes -1 so the subclass can flush a trailing partial unit.
        decode(pArray, 0, -1, context); // 以-1通知输入结束.
        // The result is sized to exactly the bytes still buffered.
        final byte[] result = new byte[context.pos - context.readPos];
        // result.length equals available(context), so everything is copied and the buffer is
        // dropped. With no output, result is empty.
        readResults(result, 0, result.length, context);
        return result;
    }

    /**
     * 是否有任何字节属于字母表或是填充字节.
     *
     * @param arrayOctet 要检查的字节数组
     * @return {@code true}如果存在任何字母表字符或填充字符; {@code false}否则
     */
    protected boolean containsAlphabetOrPad(final byte[] arrayOctet) {
        if (arrayOctet == null) {
            return false;
        }
        for (final byte element : arrayOctet) {
            // A null or empty array gives false; the pad byte alone is enough for true.
            if (pad == element || isInAlphabet(element)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 计算能够保存{@code pArray}的数据的编码数据的长度,以字节为单位.
     *
     * @param pArray 计算基于此数组的长度
     * @return 字节数组的编码长度，包括分隔块
     */
    public long getEncodedLength(final byte[] pArray) {
        // For example, with 3-byte units encoding to 4 bytes, 10 input bytes give 4 units, which
        // is 16 bytes. With a block size of 76 and a separator of 2 this becomes 16 + 1 * 2 = 18.
        long len = ((pArray.length + unencodedBlockSize - 1) / unencodedBlockSize) * (long) encodedBlockSize;
        if (lineLength > 0) {
            // 确保我们总是"四舍五入"分区块的大小
            len += (len + lineLength - 1) / lineLength * chunkSeparatorLength;
        }
        // encodedBlockSize is cast to long before the multiplication, so that product is not
        // limited to int.
        return len;
    }

    /**
     * 解码上下文对象.
     */
    static class Context {
	
		/**
		 * 保存结果数据的缓冲区.
		 **/
		byte[] buffer;
	
		/**
		 * 缓冲区中的写位置.
		 **/
		int pos;

		/**
		 * 缓冲区中的读位置.
		 **/
		int readPos;
	
		/**
		 * 当前行位置.
		 **/
		int currentLinePos;

		/**
		 * 模数.
		 **/
		int modulus;

		/**
		 * 是否已到达输入末尾.
		 **/
		boolean eof;

		/**
		 * int类型的位工作区.
		 **/
		int ibitWorkArea;

		/**
		 * long类型的位工作区.
		 **/
		long lbitWorkArea;

		/**
		 * 返回解码上下文的字符串表示.
		 */
		@Override
		public String toString() {
			// Arrays.toString prints every buffer entry, which is 8192 values at the default
			// buffer size.
			return String.format("%s[buffer=%s, currentLinePos=%s,"
					+ " eof=%s, ibitWorkArea=%s, lbitWorkArea=%s," + " modulus=%s, pos=%s, readPos=%s]",
					this.getClass().getSimpleName(), Arrays.toString(buffer), Integer.valueOf(currentLinePos),
					Boolean.valueOf(eof), Integer.valueOf(ibitWorkArea), Long.valueOf(lbitWorkArea),
					Integer.valueOf(modulus), Integer.valueOf(pos), Integer.valueOf(readPos));
        }
    }
}
