package hob.ssh;

import hob.hclib.ADDRINF;
import hob.hclib.HSOC;
import hob.hclib.SADDRIN;
import hob.hclib.hcsock;
import hob.hclib.hstrhlp;

import java.net.ServerSocket;

/**
 * This class runs the worker threads used to service the channels of an SSH
 * connection. There are 4 thread types:<br>
 * <b>Thread type</b> <b>Purpose</b><br>
 * 1 - socket receive thread: reads data from the channel socket and places it
 * into the channel input FIFO.<br>
 * 2 - socket transmit thread: takes data from the channel output FIFO and
 * writes it to the channel socket.<br>
 * 3 - socket listen thread: listens on a local port and accepts incoming
 * connections for the channel.<br>
 * 4 - connect thread: performs the SSH connect operation for the channel.<br>
 * <br>
 * Each thread reports its completion state in the channel structure and wakes
 * either the channel controller or the supervisor of the session. The class
 * also provides the stream functions (data available, read, write, shutdown
 * and timeout handling) used on a channel.
 */

public class hchanthr implements Runnable {

	/** The structure for this channel. */
	private HCHAN pChanStrucPtr = null;

	/** The Thread type that this module represents. */
	private int ThreadTypeID = -1;

	/**
	 * Creates a new {@code hchanthr} instance configured to start the specified
	 * thread type for the provided channel.
	 * <p>
	 * Supported {@code threadType} values are 1 (receive), 2 (transmit),
	 * 3 (listen) and 4 (connect). The actual work happens in {@link #run()}.
	 * </p>
	 *
	 * @param pChanStruc the HCHAN structure associated with the thread
	 * @param threadType the thread type to run (A numeric 'Thread Type ID')
	 * @throws NullPointerException if {@code pChanStruc} is null
	 */
	public hchanthr(HCHAN pChanStruc, int threadType) {
		if (pChanStruc == null) {
			throw new NullPointerException();
		}
		pChanStrucPtr = pChanStruc;
		ThreadTypeID = threadType;
	}

	/**
	 * Sets a supervisor event for the given transfer direction.
	 * <p>
	 * The provided state values are stored into the channel's receive, write
	 * or error state fields, {@code SF} and {@code TE} are updated, and the
	 * supervisor is notified when asynchronous event mode is enabled.
	 * </p>
	 *
	 * @param pSSHCO the associated connection object
	 * @param pChanStruc the HCHAN structure that the action took place on
	 * @param SupFlag the {@code SF} bit mask the supervisor is looking for
	 * @param ExpMask the {@code TC} bit mask that ends the operation
	 * @param TEMask the bits to set in {@code TE}
	 * @param TransDir Transfer direction: 0 = receive, 1 = write, otherwise
	 *            error
	 * @param StartState value stored in the start state field
	 * @param EndState value stored in the end state field
	 * @return {@code 1} if the operation is no longer pending, otherwise
	 *         {@code 0}
	 */
	private static int SetSupervisorEvent(HSSHCON pSSHCO, HCHAN pChanStruc,
			int SupFlag, int ExpMask, int TEMask, int TransDir,
			int StartState, int EndState) {
		// SF, TE and the state fields change only under pSO. SEW is always taken inside pSO here
		// and never the other way round, which keeps the lock order fixed.
		synchronized (pChanStruc.pSO) {
			if (TransDir == 0) {// receive data
				pChanStruc.TRS = StartState;
				pChanStruc.TRE = EndState;
			} else if (TransDir == 1) {// Write data
				pChanStruc.TWS = StartState;
				pChanStruc.TWE = EndState;
			} else {// error data
				pChanStruc.TES = StartState;
				pChanStruc.TEE = EndState;
			}
			pChanStruc.SF |= SupFlag;
			pChanStruc.TE |= TEMask;
			// Check to see if the associated session is in asynchronous
			// handling mode. If so, indicate the supervisor has work.
			if ((pChanStruc.CEF & 0x20) != 0) {
				synchronized (pSSHCO.SEW) {
					// SVC acts as a flag, not a count. Many events before the supervisor wakes
					// leave it at 1, so the supervisor must scan every channel's SF bits rather
					// than count wake-ups.
					if (pSSHCO.SVC == 0) {
						pSSHCO.SVC++;
					}
					pSSHCO.SEW.notify();
				}
			}
		}
		// return whether or not the operation has been ended.
		if ((pChanStruc.TC & ExpMask) != 0) {
			// The operation is no longer pending.
			return 1;
		}
		return 0;
	}

	/**
	 * Sets an event then blocks for the reply of the supervisor.
	 * <p>
	 * After {@link #SetSupervisorEvent(HSSHCON, HCHAN, int, int, int, int, int, int)}
	 * is invoked, this routine waits on the monitor matching {@code TransDir}
	 * until the expected event has been signaled or the operation has become
	 * invalid.
	 * </p>
	 *
	 * @param pSSHCO the associated connection object
	 * @param pChanStruc the HCHAN structure that the action took place on
	 * @param SupFlag the {@code SF} bit mask the supervisor is looking for
	 * @param ExpMask the {@code TC} bit mask that ends the operation
	 * @param TEMask the bits to set in {@code TE}
	 * @param TransDir Transfer direction: 0 = receive, 1 = write, otherwise
	 *            error
	 * @param StartState value stored in the start state field
	 * @param EndState value stored in the end state field
	 * @return Zero if the supervisor replied. If the operation becomes
	 *         invalid, {@code 1} is returned.
	 */
	private static int SetSupervisorEventWaitReply(HSSHCON pSSHCO,
			HCHAN pChanStruc, int SupFlag, int ExpMask, int TEMask,
			int TransDir, int StartState, int EndState) {
		int RetVal = 0;

		// Set the supervisor event parms before the thread wait loop.
		RetVal = SetSupervisorEvent(pSSHCO, pChanStruc, SupFlag, ExpMask,
				TEMask, TransDir, StartState, EndState);
		// The close bit was already set, so return 1 without waiting for a reply.
		if (RetVal != 0) {// process if event not accepted.
			return RetVal;
		}

		// wait for a signal that the operation has finished
		while (true) {
			if (TransDir == 0) {// receive data
				synchronized (pChanStruc.CRW) {
					do {// wait to be signaled
						try {
							if (pChanStruc.REC == 0) {
								pChanStruc.CRW.wait(pChanStruc.RTo);
							}
						} catch (InterruptedException InterruptEx) {
							System.out.print("*!*");
							continue;
						}
						if (pChanStruc.REC != 0) {
							// success.
							break;
						}
						// timeout
						break;
					} while (true);
					if (pChanStruc.REC != 0) {
						// Consume exactly one reply. The counter may be 1 even when several
						// notifications were sent, because signallers raise it only from 0.
						pChanStruc.REC--;
						break;// exit while wait loop
					}
				}
			} else if (TransDir == 1) {// Write data
				synchronized (pChanStruc.CWW) {
					do {
						try {
							if (pChanStruc.WEC == 0) {
								pChanStruc.CWW.wait(pChanStruc.WTo);
							}
						} catch (InterruptedException InterruptEx) {
							System.out.print("*!*");
							continue;
						}
						if (pChanStruc.WEC != 0) {
							// success.
							break;
						}
						// timeout.
						break;
					} while (true);
					if (pChanStruc.WEC != 0) {
						pChanStruc.WEC--;
						break;// exit while wait loop
					}
				}
			} else {// error or unspecified
				synchronized (pChanStruc.CEW) {
					do {
						try {
							if (pChanStruc.EEC == 0) {
								pChanStruc.CEW.wait(pChanStruc.ETo);
							}
						} catch (InterruptedException InterruptEx) {
							System.out.print("*!*");
							continue;
						}
						if (pChanStruc.EEC != 0) {
							// success.
							break;
						}
						// timeout
						break;
					} while (true);
					if (pChanStruc.EEC != 0) {
						pChanStruc.EEC--;
						break;// exit while wait loop
					}
				}
			}
			// no reply yet. Did someone try to close this channel?
			if ((pChanStruc.TC & ExpMask) != 0) {
				// operation no longer valid.
				return 1;
			}
		}
		// A reply that arrives together with a close request still reports 1, so the caller treats
		// the operation as ended.
		if ((pChanStruc.TC & ExpMask) != 0) {
			// operation no longer valid.
			return 1;
		}
		return 0; // normal exit
	}

	/**
	 * Sets the state fields of a stream operation and signals the supervisor.
	 * <p>
	 * This routine stores the given values in the state fields of the selected
	 * stream, sets the stream transfer bit in {@code SF} when {@code SetFlag}
	 * is zero, and signals the supervisor when asynchronous handling is
	 * enabled.
	 * </p>
	 *
	 * @param pSSHCO the associated connection object
	 * @param pChanStruc the HCHAN structure that the action took place on
	 * @param StreamType The stream transfer type: 0 = receive, 1 = write,
	 *            otherwise error
	 * @param StartState value stored in the start state field
	 * @param EndState value stored in the end state field
	 * @param SetFlag 0 = set transfer active flag, otherwise just set the
	 *            state fields.
	 */
	private static void SetSupervisorStreamEvent(HSSHCON pSSHCO,
			HCHAN pChanStruc, int StreamType, int StartState, int EndState,
			int SetFlag) {

		synchronized (pChanStruc.pSO) {
			if (StreamType == 0) {// stdin
				if (SetFlag == 0) {// set transaction flag.
					pChanStruc.SF |= 0x10;
				}
				pChanStruc.TRS = StartState;
				pChanStruc.TRE = EndState;
			} else if (StreamType == 1) {// stdout
				if (SetFlag == 0) {// set transaction flag.
					pChanStruc.SF |= 0x20;
				}
				pChanStruc.TWS = StartState;
				pChanStruc.TWE = EndState;
			} else {// stderr
				if (SetFlag == 0) {// set transaction flag.
					pChanStruc.SF |= 0x40;
				}
				pChanStruc.TES = StartState;
				pChanStruc.TEE = EndState;
			}

			// Check to see if the associated session is in asynchronous
			// handling mode. If so, indicate the supervisor has work.
			if ((pChanStruc.CEF & 0x20) != 0) {
				synchronized (pSSHCO.SEW) {
					if (pSSHCO.SVC == 0) {
						pSSHCO.SVC++;
					}
					pSSHCO.SEW.notify();
				}
			}
		}
	}

	/**
	 * Initiates a supervisor-managed stream transfer, checks for immediate
	 * completion conditions, and otherwise waits for a receive, write, or
	 * error event.
	 * <p>
	 * If window space (receive) or data in the output or error FIFO is already
	 * available, it returns success immediately. Otherwise it marks the
	 * channel as waiting, notifies the supervisor when enabled, blocks on the
	 * matching monitor until a stream event or timeout occurs, clears the
	 * waiting bit, and reports the outcome. With a timeout of zero it waits in
	 * chunks of 10 seconds until an event arrives.
	 * </p>
	 *
	 * @param pSSHCO the associated connection object
	 * @param pChanStruc the HCHAN structure of the channel
	 * @param StreamType The stream transfer type: 0 = receive, 1 = write,
	 *            otherwise error
	 * @param StartState value stored in the start state field
	 * @param EndState value stored in the end state field
	 * @return 0 = Everything checks out. Continue processing data request,
	 *         1 = A timeout occurred, 2 = A session/channel close operation
	 *         took place.
	 */
	private static int SetSupervisorStrmEventWaitReply(HSSHCON pSSHCO,
			HCHAN pChanStruc, int StreamType, int StartState, int EndState) {
		int TimeOut = 0; // configured timeout of the stream.
		int ExpFlag = 0;// The expected event flag.
		int NoWait = 0;

		// Any stream type also returns at once when the error FIFO holds data, even if its own
		// condition is not met.
		synchronized (pChanStruc.pSO) {
			// Check to see if the stream can be serviced right away.
			if (StreamType == 0 && pChanStruc.RW > 0) {
				NoWait = 1; // don't wait
			} else if (StreamType == 1
					&& hsshbuf.FifoGetDataCnt(pChanStruc.pOF) != 0) {
				NoWait = 1; // don't wait
			} else if (hsshbuf.FifoGetDataCnt(pChanStruc.pEF) != 0) {
				NoWait = 1; // don't wait
			} else {

				// setup the operation state and bits.
				if (StreamType == 0) {// stdin
					TimeOut = pChanStruc.RTo;
					ExpFlag = 16;
					// set transaction flag in progress bit flag.
					pChanStruc.SF |= 0x10;
					pChanStruc.TRS = StartState;
					pChanStruc.TRE = EndState;
					// The reply counter is reset before waiting, so a reply left over from an
					// earlier operation is not taken as the answer to this one.
					pChanStruc.REC = 0;
					pChanStruc.CEF |= 4;
				} else if (StreamType == 1) {// stdout
					TimeOut = pChanStruc.WTo;
					ExpFlag = 32;
					// set transaction flag in progress bit flag.
					pChanStruc.SF |= 0x20;
					pChanStruc.TWS = StartState;
					pChanStruc.TWE = EndState;
					pChanStruc.WEC = 0;
					pChanStruc.CEF |= 8;
				} else {// stderr
					TimeOut = pChanStruc.ETo;
					ExpFlag = 64;
					// set transaction flag in progress bit flag.
					pChanStruc.SF |= 0x40;
					pChanStruc.TES = StartState;
					pChanStruc.TEE = EndState;
					pChanStruc.EEC = 0;
					pChanStruc.CEF |= 0x10;
				}
				// Check to see if the associated session is in asynchronous
				// handling mode. If so, indicate the supervisor has work.
				if ((pChanStruc.CEF & 0x20) != 0) {
					synchronized (pSSHCO.SEW) {
						if (pSSHCO.SVC == 0) {
							pSSHCO.SVC++;
						}
						pSSHCO.SEW.notify();
					}
				}
			}
		}

		// Check to see if the event has already been satisfied.
		if (NoWait != 0) {
			return 0;
		}

		// A timeout of 0 means wait with no timeout. Wait in chunks then.
		int WaitTime = TimeOut;
		// A timeout of 0 means no limit. The wait runs in 10000 ms chunks, and only an event or a
		// close ends it. A non-zero timeout gives one wait, and an empty wait returns 1.
		if (TimeOut == 0) {
			WaitTime = 10000; // 10 second chunking.
		}

		// wait for the result to come back.
		int RetVal = 0;
		while (true) {
			if (StreamType == 0) {// receive data
				synchronized (pChanStruc.CRW) {
					do {// wait to be signaled
						try {
							if (pChanStruc.REC == 0) {
								pChanStruc.CRW.wait(WaitTime);
							}
						} catch (InterruptedException InterruptEx) {
							System.out.print("*!*");
							continue;
						}
						if (pChanStruc.REC != 0) {
							// success.
							break;
						}
						// timeout
						break;
					} while (true);
					if (pChanStruc.REC != 0) {
						pChanStruc.REC--;
						break;// exit while wait loop
					}
				}
			} else if (StreamType == 1) {// write data
				synchronized (pChanStruc.CWW) {
					do {// wait to be signaled
						try {
							if (pChanStruc.WEC == 0) {
								pChanStruc.CWW.wait(WaitTime);
							}
						} catch (InterruptedException InterruptEx) {
							System.out.print("*!*");
							continue;
						}
						if (pChanStruc.WEC != 0) {
							// success.
							break;
						}
						// timeout
						break;
					} while (true);
					if (pChanStruc.WEC != 0) {
						pChanStruc.WEC--;
						break;// exit while wait loop
					}
				}
			} else {// error or unspecified
				synchronized (pChanStruc.CEW) {
					do {// wait to be signaled
						try {
							if (pChanStruc.EEC == 0) {
								pChanStruc.CEW.wait(WaitTime);
							}
						} catch (InterruptedException InterruptEx) {
							System.out.print("*!*");
							continue;
						}
						if (pChanStruc.EEC != 0) {
							// success.
							break;
						}
						// timeout
						break;
					} while (true);
					if (pChanStruc.EEC != 0) {
						pChanStruc.EEC--;
						break;// exit while wait loop
					}
				}
			}
			// No event arrived. With a configured timeout this is a timeout,
			// otherwise keep waiting.
			if (TimeOut != 0) {
				RetVal = 1;
				break;
			}
		}

		// reset the expected event flag.
		synchronized (pChanStruc.pSO) {
			if (StreamType == 0) {// stdin
				// stop expecting a response.
				pChanStruc.CEF &= ~4;
			} else if (StreamType == 1) {// stdout
				// stop expecting a response.
				pChanStruc.CEF &= ~8;
			} else {// stderr
				// stop expecting a response.
				pChanStruc.CEF &= ~0x10;
			}
			// check whether the channel or stream is being closed.
			if ((pChanStruc.TC & ExpFlag) != 0) {
				RetVal = 2; // we were closed
			}
		}

		return RetVal;
	}

	/**
	 * Main worker routine for a socket receive thread, which pulls data from
	 * the socket and appends it to the channel input FIFO.
	 * <p>
	 * This routine marks the receive thread as running, notifies the channel
	 * controller, then loops reading from the socket into a local buffer. The
	 * data is appended to the input FIFO as far as the remote window allows;
	 * when the window is used up it waits for the supervisor. It detects
	 * channel termination, socket end and socket errors, and on exit records
	 * the end state and error code and signals the waiting threads.
	 * </p>
	 *
	 * @param pChanStruc HCHAN pointer provided when the thread was started
	 * @return Returns a zero value on successful execution, otherwise -1.
	 */
	private static int SockRxThreadFunct(HCHAN pChanStruc) {

		byte[] pRecvBuf = new byte[32768];

		// Set the flag indicating this thread is now running.
		pChanStruc.TT |= 1;
		pChanStruc.TS |= 1;

		// Check to see if we need to notify the thread controller of
		// our successful startup sequence.
		if ((pChanStruc.CEF & 1) != 0) {
			// SEC is raised only from 0, so repeated notifications leave it at 1.
			synchronized (pChanStruc.CSW) {
				if (pChanStruc.SEC == 0) {
					pChanStruc.SEC++;
				}
				pChanStruc.CSW.notify();
			}
		}

		HSSHCON pSSHCO = pChanStruc.pCS;

		int ExitState;
		int ErrorCode;
		int RetCode;

		// loop while the client is still connected
		while (true) {
			ExitState = 0;
			ErrorCode = 0;
			int AmtRead = 0;
			// A result of 0 means the peer closed, -2 means a timeout, and any other negative
			// value is an error code kept in ErrorCode.
			int AmtLeft = hcsock.receiveSock(pChanStruc.FS, pRecvBuf, 0, 32768);
			if (AmtLeft <= 0) {
				RetCode = -1;
				synchronized (pChanStruc.pSO) {
					// An exit request takes precedence over the socket result, and the input
					// stream is then not marked closed.
					if ((pChanStruc.TC & 1) != 0) {// exit flag.
						ExitState = 6;
					}
				}
				if (ExitState == 0) {
					// Set the receive side of the channel to be finished.
					if (AmtLeft == 0) {
						ExitState = 2;// connection closed.
					} else {
						ExitState = 3;// IO error
						if (AmtLeft == -2) {
							ExitState = 4;// timed out.
						} else {
							ErrorCode = AmtLeft;
						}
					}

					synchronized (pChanStruc.pSO) {
						// mark the input stream as closed.
						pChanStruc.IS = 1;
					}
				}
				break;
			}

			// Only append as much data as the remote window allows.
			int WinSpace;
			synchronized (pChanStruc.pSO) {
				WinSpace = pChanStruc.RW;
			}
			// RW is not lowered by this thread, so WinSpace is a local budget that is refilled
			// from RW whenever RW exceeds what is left. For example, with RW at 1000 and 4000
			// bytes read, the first pass appends 1000 and waits; after the wait the budget becomes
			// 1000 again, and so on until all 4000 bytes are queued.
			while (true) {
				int CurWin;
				synchronized (pChanStruc.pSO) {
					CurWin = pChanStruc.RW;
				}
				if (CurWin > WinSpace) {
					WinSpace = CurWin;
				}
				int ToWrite = WinSpace;
				if (ToWrite > AmtLeft) {
					ToWrite = AmtLeft;
				}

				if (ToWrite > 0) {
					// Place the received data into the input FIFO.
					synchronized (pChanStruc.pSO) {
						if ((ErrorCode = hsshbuf.FifoAppendData(pChanStruc.pIF,
								pRecvBuf, AmtRead, ToWrite)) != 0) {
							ExitState = 5;
						} else {
							AmtLeft -= ToWrite;
							AmtRead += ToWrite;
							WinSpace -= ToWrite;
						}
					}
					if (ErrorCode != 0) {
						break;
					}
				}

				if (AmtLeft == 0) {
					// The whole read was queued. Wake the supervisor without waiting; a set TC bit
					// 1 turns this into exit state 6.
					if (SetSupervisorEvent(pSSHCO, pChanStruc, 0, 1, 0, 0, 0,
							0) != 0) {
						ExitState = 6;
						ErrorCode = 0;
					}
					break;
				}

				// wait for more window space.
				if (SetSupervisorEventWaitReply(pSSHCO, pChanStruc, 1, 1, 0,
						0, 1, 0) != 0) {
					ErrorCode = 0;
					ExitState = 6;
					break;
				}
			}

			// Read again only when no error and no exit state occurred on this pass.
			if (ErrorCode == 0 && ExitState == 0) {
				continue;
			}
			RetCode = 0;
			if (ErrorCode != 0) {
				RetCode = -1;
			}
			break;
		}

		// on exit
		synchronized (pChanStruc.pSO) {
			// Set the receive side of the channel to finished.
			pChanStruc.TRS = ExitState;
			pChanStruc.TRE = ErrorCode;
			pChanStruc.TE |= 1;
			// Only one party is woken: the channel controller when CEF bit 2 is set, otherwise the
			// supervisor in asynchronous mode.
			if ((pChanStruc.CEF & 2) != 0) {
				// wake up the channel controller.
				synchronized (pChanStruc.CXW) {
					if (pChanStruc.XEC == 0) {
						pChanStruc.XEC++;
					}
					pChanStruc.CXW.notify();
				}
			} else if ((pChanStruc.CEF & 0x20) != 0) {// Asynchronous.
				// Signal that we have reached completion state.
				pChanStruc.SF |= 1;
				synchronized (pSSHCO.SEW) {
					if (pSSHCO.SVC == 0) {
						pSSHCO.SVC++;
					}
					pSSHCO.SEW.notify();
				}
			}
		}

		return RetCode;
	}

	/**
	 * Main worker routine for a socket transmit thread, which reads outgoing
	 * bytes from the channel output FIFO and writes them to the channel
	 * socket.
	 * <p>
	 * This routine marks the transmit thread as running, notifies the channel
	 * controller, then loops: checking the output FIFO count, reading a block
	 * of bytes when data is available, and writing it fully to the socket. It
	 * detects channel shutdown and socket errors, updates {@code LC}, and
	 * signals the supervisor when window space should be adjusted. When the
	 * FIFO is empty it waits for the supervisor. On exit it records the end
	 * state and error code and signals the waiting threads.
	 * </p>
	 *
	 * @param pChanStruc HCHAN pointer provided when the thread was started
	 * @return Returns a zero value on successful execution, otherwise an
	 *         error code.
	 */
	private static int SockTxThreadFunct(HCHAN pChanStruc) {

		int AmtToWrite = 0; // bytes still to be written of the current block.
		byte[] pWrRdBuf = new byte[32768];

		// Set the flag indicating this thread is now running.
		pChanStruc.TT |= 2;
		pChanStruc.TS |= 2;

		// Check to see if we need to notify the thread controller of
		// our successful startup sequence.
		if ((pChanStruc.CEF & 1) != 0) {
			synchronized (pChanStruc.CSW) {
				if (pChanStruc.SEC == 0) {
					pChanStruc.SEC++;
				}
				pChanStruc.CSW.notify();
			}
		}

		HSSHCON pSSHCO = pChanStruc.pCS;

		int ErrorCode;
		int ExitState;

		// loop until the client has closed, an abort or an error happened.
		while (true) {
			// Get the total length of data to write to the host.
			int OutBufLen;
			synchronized (pChanStruc.pSO) {
				OutBufLen = hsshbuf.FifoGetDataCnt(pChanStruc.pOF);
			}

			// A negative count is an error from the output FIFO, and it marks the outbound stream
			// with state 3.
			if (OutBufLen < 0) {
				// an error occurred on the output fifo.
				ErrorCode = OutBufLen;
				ExitState = 4;
				// mark the out-bound stream as having an error.
				synchronized (pChanStruc.pSO) {
					pChanStruc.OS = 3;
				}
				break;
			}

			if (OutBufLen > 0) {
				// Get as much data as the buffer can hold.
				if (OutBufLen > 32768) {
					// One pass moves at most the buffer size. For example, 50000 queued bytes go
					// out as 32768 now and 17232 on the next pass.
					OutBufLen = 32768;
				}

				// Get data from the fifo.
				int AmtWritten = 0;
				AmtToWrite = OutBufLen;
				int RetCode;
				synchronized (pChanStruc.pSO) {
					RetCode = hsshbuf.FifoGetData(pChanStruc.pOF, pWrRdBuf, 0,
							AmtToWrite);
				}
				if (RetCode == 0) {
					ExitState = 0;
					ErrorCode = 0;
					// loop while there's data to be written.
					int AmtSent;
					// send may write less than asked. AmtWritten moves the offset, so a 32768-byte
					// block sent as 20000 + 12768 is written in order.
					for (; AmtToWrite != 0; AmtToWrite -= AmtSent) {
						// check for abort first
						if ((pChanStruc.TC & 2) != 0) {
							ExitState = 3;
							break;
						}
						AmtSent = hcsock.sendSocket(pChanStruc.FS, pWrRdBuf,
								AmtWritten, AmtToWrite);
						if (AmtSent < 0) {
							ErrorCode = AmtSent;
							ExitState = 2;
							break;
						}
						AmtWritten += AmtSent;
					}
					if (ExitState != 0) {
						break;
					}

					// Update the consumed count and check the window space.
					int AdjustWin = 0;
					synchronized (pChanStruc.pSO) {
						// LC grows only after the whole block was sent, by the full block length.
						pChanStruc.LC += OutBufLen;
						// Ask the supervisor to adjust the window once the remaining window falls
						// below half its maximum. For example, with LM 65536 and LW 30000, 30000 <
						// 32768 sets AdjustWin.
						if (pChanStruc.LW < pChanStruc.LM / 2) {
							AdjustWin = 1;
						}
					}
					// Without a window adjustment the loop goes on directly. Otherwise the
					// supervisor is signalled, and a set TC bit 2 ends the thread.
					if (AdjustWin == 0
							|| SetSupervisorEvent(pSSHCO, pChanStruc, 2, 2, 0,
									1, 0, 0) == 0) {
						continue;
					}
					// We closed the session.
					ExitState = 3;
					ErrorCode = 0;
					break;
				}
				ErrorCode = RetCode;
				ExitState = 4;
			} else {
				// the fifo is empty. wait for the supervisor.
				if (SetSupervisorEventWaitReply(pSSHCO, pChanStruc, 2, 2, 0,
						1, 1, 0) == 0) {
					continue;
				}
				ExitState = 3;
				ErrorCode = 0;
			}
			break;
		}

		// on exit
		synchronized (pChanStruc.pSO) {
			// Set the transmit side of the channel to finished.
			pChanStruc.TWS = ExitState;
			pChanStruc.TWE = ErrorCode;
			pChanStruc.TE |= 2;
			if ((pChanStruc.CEF & 2) != 0) {
				// wake up threads waiting for work to finish.
				synchronized (pChanStruc.CXW) {
					if (pChanStruc.XEC == 0) {
						pChanStruc.XEC++;
					}
					pChanStruc.CXW.notify();
				}
			} else if ((pChanStruc.CEF & 0x20) != 0) {// Asynchronous.
				// Signal that we have reached completion.
				pChanStruc.SF |= 2;
				synchronized (pSSHCO.SEW) {
					if (pSSHCO.SVC == 0) {
						pSSHCO.SVC++;
					}
					pSSHCO.SEW.notify();
				}
			}
		}

		return ErrorCode;
	}

	/**
	 * Releases listening-socket resources associated with an HCHAN object.
	 * <p>
	 * This method closes and clears the listening socket ({@code LS}), clears
	 * the socket address ({@code pAA}) and closes and clears the accepted
	 * socket ({@code AS}) under {@code pChanStruc.pSO} synchronization.
	 * </p>
	 *
	 * @param pChanStruc the HCHAN structure to clean up
	 */
	private static void FreeListenThreadResources(HCHAN pChanStruc) {
		synchronized (pChanStruc.pSO) {
			if (pChanStruc.LS != null) {
				hcsock.CloseServerSocket(pChanStruc.LS);
				pChanStruc.LS = null;
			}
			pChanStruc.pAA = null; // just set to null and let GC handle it.
			if (pChanStruc.AS != null) {
				hcsock.closeSocket(pChanStruc.AS);
				pChanStruc.AS = null;
			}
		}
	}

	/**
	 * Creates a server listening socket on the local port of the channel.
	 * <p>
	 * The method reads the address family and the configuration flags of the
	 * associated session, resolves the local addresses for the port
	 * {@code CLP}, and creates the listening socket on the first IPv4 or IPv6
	 * address that works.
	 * </p>
	 *
	 * @param pChanStruc the HCHAN structure using the thread
	 * @return 0 on success, otherwise an error code from the socket creation
	 *         process
	 */
	private static int SSH_GenLclListenSock(HCHAN pChanStruc) {
		int Found = 0;
		int GatewayPorts = 0;
		ADDRINF[] pAdrInf = new ADDRINF[1];
		byte[] pNm = new byte[1025];
		byte[] pSrv = new byte[32];
		ServerSocket[] pLocSo = new ServerSocket[1];

		// Get the connection object from the associated session.
		HSSHCON pSSHCO;
		if ((pSSHCO = pChanStruc.pCS) == null) { // this should always exist!
			return -1;
		}

		// Get the configuration structure from the associated session.
		HSSHCCFC pCfS;
		if ((pCfS = pSSHCO.pCfS) == null) { // this should always exist!
			return -1;
		}

		if ((pCfS.Cf & 4) != 0) {
			GatewayPorts = 1;
		}

		// setup the socket address information structure.
		SADDRIN pMySoAdr = new SADDRIN();
		if (pMySoAdr == null) {
			return -2;
		}
		pChanStruc.pAA = pMySoAdr;

		// setup the address structure information to identify the
		// local listener.
		ADDRINF pLstnCo;
		if ((pLstnCo = hcsock.newAddrInfo(1)) == null) {
			return -2;
		}
		// Use the net-type already used for configuration for this structure.
		if (pSSHCO.I46 != 0) {
			pLstnCo.AF = pSSHCO.I46;
		} else {
			pLstnCo.AF = 2;
		}
		pLstnCo.So = 1;// stream only
		if (GatewayPorts != 0) {
			pLstnCo.Fl = 8;
		}
		// The port CLP is passed to getAddrInfo as decimal text.
		hstrhlp.formatInt(pChanStruc.CLP, 0, pSrv, 0, 32);
		int retCde = hcsock.getAddrInfo(null, 0, pSrv, 0, pLstnCo, pAdrInf);
		hcsock.freeAddrInfo(pLstnCo);
		if (retCde != 0) {
			return retCde;
		}

		// walk the linked address structures until one is created
		// successfully.
		ADDRINF pLstHead = pAdrInf[0];
		for (ADDRINF pLstPt = pLstHead; pLstPt != null; pLstPt = pLstPt.pN) {
			// We are only interested in IPv4 and IPv6 addresses.
			int family = pLstPt.AF;
			// Only families 2 and 26 are tried; all other entries are skipped.
			if (family == 2 || family == 26) {
				SADDRIN pSoAdr = pLstPt.pS;
				// resolve the address, then create the server socket.
				if (hcsock.getNameInfo(pSoAdr, pNm, 0, 1025, pSrv, 0, 32, 10) == 0
						&& hcsock.createServerSocket(pSoAdr, 5, pLocSo) == 0) {
					Found = 1;
					break;
				}
			}
		}

		// The head of the list is freed whether or not an address worked.
		hcsock.freeAddrInfo(pLstHead); // free the structure

		if (Found == 0) {
			// -8660 means no resolved address gave a listening socket.
			return -8660;
		}

		pChanStruc.LS = pLocSo[0];
		return 0;
	}

	/**
	 * Run loop for the listen-socket thread that waits for incoming
	 * connections and hands off each accepted socket to the supervisor.
	 * <p>
	 * The loop sets the channel's thread state, creates the local listen
	 * socket, then repeatedly accepts connections. When a socket is accepted,
	 * {@code AS} is updated and the thread waits for the supervisor before
	 * looping again. On error or shutdown the resources are released (see
	 * {@link #FreeListenThreadResources(HCHAN)}) and the end state is
	 * reported.
	 * </p>
	 *
	 * @param pChanStruc the HCHAN structure using this thread
	 * @return Returns a zero value on successful execution, otherwise an
	 *         error code.
	 */
	private static int SockListenThreadFunct(HCHAN pChanStruc) {
		HSOC[] pSockHand = new HSOC[1];

		// Set the flag indicating this thread is now running.
		synchronized (pChanStruc.pSO) {
			pChanStruc.TT |= 4;
		}

		// create the socket listener for this client thread.
		int RetCode;
		if ((RetCode = SSH_GenLclListenSock(pChanStruc)) != 0) {
			// On startup failure TS bit 4 is never set. The controller sees TE bit 4 together with
			// TRS 3 and the error code in TRE.
			FreeListenThreadResources(pChanStruc);
			// Indicate a startup error.
			synchronized (pChanStruc.pSO) {
				pChanStruc.TRS = 3;
				pChanStruc.TRE = RetCode;
				pChanStruc.TE |= 4;
			}

			// Check to see if we need to notify the thread controller of
			// our error startup sequence.
			if ((pChanStruc.CEF & 1) != 0) {
				synchronized (pChanStruc.CSW) {
					if (pChanStruc.SEC == 0) {
						pChanStruc.SEC++;
					}
					pChanStruc.CSW.notify();
				}
			}
			return RetCode;
		}

		// Indicate that this thread is running without problems.
		pChanStruc.TS |= 4;

		// Check to see if we need to notify the thread controller of our
		// successful startup sequence.
		if ((pChanStruc.CEF & 1) != 0) {
			synchronized (pChanStruc.CSW) {
				if (pChanStruc.SEC == 0) {
					pChanStruc.SEC++;
				}
				pChanStruc.CSW.notify();
			}
		}

		HSSHCON pSSHCO = pChanStruc.pCS;

		int ExitState;
		int ErrorCode;

		// loop waiting for a client on the port listener.
		while (true) {
			ExitState = 0;
			ErrorCode = 0;
			// Get the next connection.
			if ((RetCode = hcsock.acceptSocket(pChanStruc.LS, pChanStruc.pAA,
					pSockHand)) != 0) {
				FreeListenThreadResources(pChanStruc);

				synchronized (pChanStruc.pSO) {
					if ((pChanStruc.TC & 4) != 0) {// exit flag.
						// An exit request wins over the accept result. -2 maps to exit state 1,
						// and any other code maps to state 2 with the code in TRE.
						ExitState = 4;
					}
				}
				if (ExitState == 0) {
					if (RetCode == -2) {
						ExitState = 1;
					} else {
						ErrorCode = RetCode;
						ExitState = 2;
					}
				}
				break;
			}

			// Keep the accepted socket for the supervisor.
			pChanStruc.AS = pSockHand[0];

			// wait for the supervisor to take the connection.
			if ((RetCode = SetSupervisorEventWaitReply(pSSHCO, pChanStruc, 4,
					4, 0, 0, 0, 0)) != 0) {
				FreeListenThreadResources(pChanStruc);

				// We just closed the session. Must be an abort or error.
				ExitState = 4;
				break;
			}
		}

		synchronized (pChanStruc.pSO) {
			// Set the listen side of the channel to finished.
			pChanStruc.TRS = ExitState;
			pChanStruc.TRE = ErrorCode;
			pChanStruc.TE |= 4;
			if ((pChanStruc.CEF & 2) != 0) {
				// wake-up the channel controller.
				synchronized (pChanStruc.CXW) {
					if (pChanStruc.XEC == 0) {
						pChanStruc.XEC++;
					}
					pChanStruc.CXW.notify();
				}
			} else if ((pChanStruc.CEF & 0x20) != 0) {// Asynchronous.
				pChanStruc.SF |= 4;
				synchronized (pSSHCO.SEW) {
					if (pSSHCO.SVC == 0) {
						pSSHCO.SVC++;
					}
					pSSHCO.SEW.notify();
				}
			}
		}

		// RetCode is the accept error or the non-zero result of the supervisor wait. On a listener
		// startup failure the routine returns earlier.
		return RetCode;
	}

	/**
	 * Run routine for the connect thread that performs
	 * {@code hsshmisc.SSH_Connect} and reports the completion back.
	 * <p>
	 * It sets the channel thread state ({@code TT}, {@code TS}), notifies the
	 * channel controller, then performs the connect operation using the
	 * channel's host name and port. The result is recorded in {@code TRS} and
	 * {@code TRE}, {@code TE} is updated, and the channel controller or the
	 * supervisor is notified according to {@code CEF}.
	 * </p>
	 *
	 * @param pChanStruc the HCHAN structure using this thread
	 * @return Returns a zero value on successful execution, otherwise -1.
	 */
	private static int SockConnectThreadFunct(HCHAN pChanStruc) {
		HSSHCON pSSHCO = pChanStruc.pCS;

		// Set the flag indicating this thread is now running.
		synchronized (pChanStruc.pSO) {
			pChanStruc.TT |= 8;
			pChanStruc.TS |= 8;
		}

		// Check to see if we need to notify the thread controller of
		// our successful startup sequence.
		if ((pChanStruc.CEF & 1) != 0) {
			synchronized (pChanStruc.CSW) {
				if (pChanStruc.SEC == 0) {
					pChanStruc.SEC++;
				}
				pChanStruc.CSW.notify();
			}
		}

		int RetCode = 0;
		int ExitState = 0;
		int ConnRet;
		// Start the connection operation.
		if ((ConnRet = hsshmisc.SSH_Connect(pChanStruc.pCS, 0, 0,
				pChanStruc.pHN, pChanStruc.HP, null, pChanStruc)) != 0) {
			RetCode = -1;
			synchronized (pChanStruc.pSO) {
				// An exit request wins over the connect result and gives exit state 5.
				if ((pChanStruc.TC & 8) != 0) {// exit flag.
					ExitState = 5;
				}
			}

			// let's see what we got.
			if (ExitState == 0) {
				// Results 1 to 3 keep their own value as exit state and all others become 4, while
				// TRE keeps the raw ConnRet.
				switch (ConnRet) {
					case 1:
						ExitState = 1;
						break;
					case 2:
						ExitState = 2;
						break;
					case 3:
						ExitState = 3;
						break;
					default:
						ExitState = 4;// other error.
						break;
				}
			}
		}

		// on exit
		synchronized (pChanStruc.pSO) {
			// Set the channel to finished.
			pChanStruc.TRS = ExitState;
			pChanStruc.TRE = ConnRet;
			pChanStruc.TE |= 8;
			if ((pChanStruc.CEF & 2) != 0) {
				// wake-up the channel controller.
				synchronized (pChanStruc.CXW) {
					if (pChanStruc.XEC == 0) {
						pChanStruc.XEC++;
					}
					pChanStruc.CXW.notify();
				}
			} else if ((pChanStruc.CEF & 0x20) != 0) {// Asynchronous.
				// connection thread is finished
				pChanStruc.SF |= 8;
				synchronized (pSSHCO.SEW) {
					if (pSSHCO.SVC == 0) {
						pSSHCO.SVC++;
					}
					pSSHCO.SEW.notify();
				}
			}
		}
		return RetCode;
	}

	/**
	 * Executes the channel worker thread body for the type identified by
	 * {@code ThreadTypeID}.
	 * <p>
	 * This method acts as the {@link java.lang.Runnable} entry point and
	 * branches into the specific worker routine: receive, transmit, listen,
	 * or connect.
	 * </p>
	 */
	@Override
	public void run() {

		// Pick out the required thread to run based on the defined ID.
		switch (ThreadTypeID) {
			case 1 :
				SockRxThreadFunct(pChanStrucPtr);
				break;

			case 2 :
				SockTxThreadFunct(pChanStrucPtr);
				break;

			case 3 :
				SockListenThreadFunct(pChanStrucPtr);
				break;

			case 4 :
				SockConnectThreadFunct(pChanStrucPtr);
				break;

			// An unknown type throws before any worker routine has run.
			default :
				throw new IllegalArgumentException(
						"Invalid ChannelThreadType");
		}
	}

	/**
	 * Allocates synchronization monitors for a channel's receive/write/error
	 * stream paths during stream initialization.
	 * <p>
	 * This routine creates new {@code Object} instances for each stream mutex
	 * ({@code pCSR}, {@code pCSW}, {@code pCSE}) and for each stream condition
	 * ({@code CRW}, {@code CWW}, {@code CEW}) used by the channel.
	 * </p>
	 *
	 * @param pChanStruc the HCHAN structure with stream initialization needs
	 * @return Always returns zero
	 */
	public static int SSHInitStreams(HCHAN pChanStruc) {
		// create stream mutexes.
		pChanStruc.CRW = new Object();
		pChanStruc.CWW = new Object();
		pChanStruc.CEW = new Object();

		pChanStruc.pCSR = new Object();
		pChanStruc.pCSW = new Object();
		pChanStruc.pCSE = new Object();

		return 0;
	}

	/**
	 * Shuts down a specific stream (stdin, stdout, or stderr) for the target
	 * channel.
	 * <p>
	 * The implementation locates the HCHAN object using the connection object
	 * and channel number ({@link hchannel#SSHChannelLookupLock(HSSHCON, int)}),
	 * force closes the stream, acquires the stream monitor and performs the
	 * stream-specific shutdown: for stdin marks {@code IS} closed; for stdout
	 * marks {@code OS} closed; for stderr ({@code EU == 2}) clears the error
	 * FIFO. When a stream was closed it triggers
	 * {@link hchanthr#SetSupervisorStreamEvent(HSSHCON, HCHAN, int, int, int, int)}
	 * to notify the supervisor.
	 * </p>
	 *
	 * @param pSSHCO the associated SSH Connect object for the client
	 *            connection
	 * @param ChanNumber the channel number attached to the session
	 * @param StreamID 0 = stdin, 1 = stdout, 2 = stderr
	 * @return Returns zero if everything checks out or the channel does not
	 *         exist, -1 for a missing connection object and -3 for an invalid
	 *         stream.
	 */
	public static int SSHShutdownStream(HSSHCON pSSHCO,
			int ChanNumber, int StreamID) {
		HCHAN pChan;
		int SetEvent = 0;
		Object pStreamMu; // target stream mutex

		// Check that the connection object is valid
		if (pSSHCO == null) {
			return -1;
		}

		// Check that the stream type is valid
		if (StreamID != 0 && StreamID != 1 && StreamID != 2) {
			return -3;
		}

		// Lookup the channel
		pChan = hchannel.SSHChannelLookupLock(pSSHCO, ChanNumber);
		if (pChan == null) {
			return 0;
		}

		// Set pStreamMu to the mutex for the target stream
		if (StreamID == 0) {
			pStreamMu = pChan.pCSR;
		} else if (StreamID == 1) {
			pStreamMu = pChan.pCSW;
		} else {
			pStreamMu = pChan.pCSE;
		}

		// Force close the stream
		hchannel.SSHForceCloseStream(pChan, StreamID);

		// Lock order is the stream mutex, then pSO, then SEW. The supervisor is signalled while
		// the stream mutex is still held.
		synchronized (pStreamMu) {
			synchronized (pChan.pSO) {
				if (StreamID == 0) {
					// Mark stdin as closed if necessary
					if (pChan.IS == 0) {
						pChan.IS = 1; // close stdin
						SetEvent = 1;
					}

				} else if (StreamID == 1) {
					// Mark stdout as closed if necessary
					if (pChan.OS == 0) {
						pChan.OS = 1;// close stdout
						SetEvent = 1;
					}

				} else if (StreamID == 2) {
					// Close stderr if it is in use
					if (pChan.OS == 0 && pChan.EU == 2) {
						pChan.EU = 0;// stream unused

						// If there is data in the stderr buffer, clear it and
						// count it as consumed.
						int DataCount;
						if ((DataCount = hsshbuf.FifoGetDataCnt(pChan.pEF)) > 0) {
							hsshbuf.ResetFifo(pChan.pEF);
							// Discarded stderr bytes are added to LC, so they count as consumed
							// just as if they had been read.
							pChan.LC += DataCount;
						}
						SetEvent = 1;
					}
				}
			}

			// signal the supervisor of the stream close
			if (SetEvent != 0) {
				// SetFlag 1 leaves the transfer bits alone and records 2 in the start state field
				// of the stream.
				SetSupervisorStreamEvent(pSSHCO, pChan, StreamID, 2, 0, 1);
			}
		}

		hchannel.SSHChannelUnlock(pSSHCO, pChan);

		return 0;
	}

	/**
	 * Changes the stream start flag ({@code TS}) of a channel stream.
	 * <p>
	 * It selects the mask for the given {@code Stream} (0 = stdin,
	 * 1 = stdout, 2 = stderr) and checks that the stream's thread flag is set
	 * in {@code TT}. If the corresponding bit in {@code TC} is set, it returns
	 * {@code 2}, sets {@code TE}, clears {@code TS}, and wakes the channel
	 * controller via {@code XEC}/{@code CXW} when enabled. Otherwise it sets
	 * or clears the {@code TS} bit based on {@code ClrBit}.
	 * </p>
	 *
	 * @param pChan HCHAN object reference for which flags should be modified
	 * @param Stream ID of which stream to update
	 * @param ClrBit 0 will cause the bit to be set, otherwise it gets cleared.
	 * @return Returns: -1 if invalid HCHAN, -3 on invalid stream, -8641 if
	 *         stderr is not in use for the channel, 1 if the thread is not
	 *         running, 2 if the thread was asked to terminate, and 0
	 *         otherwise.
	 */
	private static int SSHStreamModifyStartFlag(HCHAN pChan,
			int Stream, int ClrBit) {
		int TCMask;
		int TEMask;
		int TTMask;
		int TSMask;

		// Check HCHAN
		if (pChan == null) {
			return -1;
		}

		switch (Stream) {
			case 0 :
				TCMask = 16;
				TEMask = 16;
				TTMask = 16;
				TSMask = 16;
				break;

			case 1 :
				TCMask = 32;
				TEMask = 32;
				TTMask = 32;
				TSMask = 32;
				break;

			case 2 :
				// Only allowed when stderr is in use
				if (pChan.EU != 2) {
					// stderr can be flagged only while EU is 2.
					return -8641;
				}
				TCMask = 64;
				TEMask = 64;
				TTMask = 64;
				TSMask = 64;
				break;

			default :
				// Stream not valid
				return -3;
		}

		int RetVal = 0;
		synchronized (pChan.pSO) {
			// A thread that is not yet running (its TT bit clear) returns 1 before any termination
			// request is looked at.
			if ((pChan.TT & TTMask) == 0) {
				RetVal = 1; // The thread is not running yet
			} else if ((pChan.TC & TCMask) != 0) {
				// Termination wins over the requested change. TS is cleared and TE set, whatever
				// ClrBit asks for.
				RetVal = 2; // The thread was asked to terminate
				pChan.TE |= TEMask;
				pChan.TS &= ~TSMask;
				if ((pChan.CEF & 2) != 0) {
					synchronized (pChan.CXW) {
						if (pChan.XEC == 0) {
							pChan.XEC++;
						}
						pChan.CXW.notify();
					}
				}
			} else {
				if (ClrBit == 0) {
					pChan.TS |= TSMask;
				} else {
					pChan.TS &= ~TSMask;
				}
			}
		}

		return RetVal;
	}

	/**
	 * Returns how many bytes are currently available for reading from the
	 * stdout FIFO or from the stderr FIFO of a given channel.
	 * <p>
	 * It looks up (and locks) the HCHAN via {@link
	 * hchannel#SSHChannelLookupLock(HSSHCON, int)}, enters the stream mutex
	 * ({@code pCSW} for stdout, {@code pCSE} for stderr), marks the stream as
	 * started with {@link #SSHStreamModifyStartFlag(HCHAN, int, int)} and
	 * queries the FIFO ({@code pOF} or {@code pEF}). The stream is considered
	 * closed when the channel does not exist, the start flag could not be
	 * changed, the FIFO is missing, or the FIFO is empty and the output stream
	 * is closed.
	 * </p>
	 *
	 * @param pSSHCO the SSH Connect object of the connection
	 * @param ChanNumber the channel number returned when the SSH channel was
	 *            created
	 * @param StreamID the stream: 1 = stdout, 2 = stderr
	 * @param RxClosed element 0 is set to 1 when the stream is closed, otherwise
	 *            to 0
	 * @return Returns the amount of data available for reading, 0 when the
	 *         stream is closed, otherwise a negative error value.
	 */
	public static int SSHStreamDataAvailable(HSSHCON pSSHCO, int ChanNumber,
			int StreamID, int[] RxClosed) {
		int DatLen = 0;
		int Closed = 0;

		if (pSSHCO == null || RxClosed == null) {
			return -1;
		}
		// RxClosed[0] is cleared first, so the -3 return below leaves it at 0.
		RxClosed[0] = 0;

		if (StreamID != 1 && StreamID != 2) {
			return -3;
		}

		HCHAN pChan = hchannel.SSHChannelLookupLock(pSSHCO, ChanNumber);
		if (pChan == null) {
			// channel no longer exists: report the stream as closed
			RxClosed[0] = 1;
			return 0;
		}

		Object pStreamMu;

		if (StreamID == 1) {
			pStreamMu = pChan.pCSW;
		} else {
			pStreamMu = pChan.pCSE;
		}

		synchronized (pStreamMu) {
			// Mark the stream as I/O started
			if (SSHStreamModifyStartFlag(pChan, StreamID, 0) != 0) {
				// Stream is not started or thread is not running
				Closed = 1;
			} else {
				HFIFO pDataFifo;
				if (StreamID == 1) {
					pDataFifo = pChan.pOF;
				} else {
					pDataFifo = pChan.pEF;
				}

				if (pDataFifo == null) {
					Closed = 1;
				} else if ((DatLen = hsshbuf.FifoGetDataCnt(pDataFifo)) == 0
						&& pChan.OS != 0) {
					Closed = 1;
				}
			}

			// Mark the stream as I/O ended
			if (SSHStreamModifyStartFlag(pChan, StreamID, 1) != 0) {
				Closed = 1;
			}
		}
		hchannel.SSHChannelUnlock(pSSHCO, pChan);

		if (Closed != 0) {
			RxClosed[0] = 1;
			return 0;
		}
		return DatLen;
	}

	/**
	 * Reads stream data from the stdout or stderr FIFO of a channel.
	 * <p>
	 * It locks the target HCHAN, checks that the stream is in use, marks the
	 * stream as started (via {@code SSHStreamModifyStartFlag(..., 0)}), and
	 * queries the selected FIFO ({@code pOF} for stdout, {@code pEF} for
	 * stderr). If no data is available and the output stream is still open,
	 * it waits through {@code SetSupervisorStrmEventWaitReply(...)}. When
	 * data exists, at most {@code DataLen} bytes are copied into {@code Data}
	 * at {@code DataStart}, {@code LC} is increased and the supervisor is
	 * informed. Finally, it marks the stream as ended via
	 * {@code SSHStreamModifyStartFlag(..., 1)}.
	 * </p>
	 *
	 * @param pSSHCO the SSH Connect object of the connection
	 * @param ChanNumber the channel number returned when the SSH channel was
	 *            created
	 * @param StreamID selects which stream to read from: 1 = stdout,
	 *            2 = stderr
	 * @param Data the byte array receiving the data
	 * @param DataStart a valid index into the supplied Data array
	 * @param DataLen the length of data requested for the read operation
	 * @param RxClosed element 0 is set to 1 when the stream is closed
	 * @param TimeOutCond element 0 is set to 1 when the read timed out
	 * @return Returns the amount of data read, 0 on close or timeout,
	 *         otherwise a negative error value.
	 */
	public static int SSHReadStreamData(HSSHCON pSSHCO, int ChanNumber,
			int StreamID, byte[] Data, int DataStart, int DataLen,
			int[] RxClosed, int[] TimeOutCond) {
		int Closed = 0;
		int TimedOut = 0;
		int RetVal = 0;

		if (pSSHCO == null || Data == null) {
			return -1;
		}

		if (StreamID != 1 && StreamID != 2) {
			return -3;
		}

		RxClosed[0] = 0;
		TimeOutCond[0] = 0;

		HCHAN pChan = hchannel.SSHChannelLookupLock(pSSHCO, ChanNumber);
		if (pChan == null) {
			RxClosed[0] = 1;
			return -8642;
		}

		Object pStreamMu;
		if (StreamID == 1) {
			pStreamMu = pChan.pCSW;
		} else {
			pStreamMu = pChan.pCSE;
		}

		// Make sure the stream is actually in use for this channel
		if (StreamID == 2 && pChan.EU != 2) {
			RetVal = -3;
		} else {
			synchronized (pStreamMu) {
				readData: {
					// Mark the stream as started
					if (SSHStreamModifyStartFlag(pChan, StreamID, 0) != 0) {
						// Stream is not started
						Closed = 1;
					} else if (DataLen > 0) {
						HFIFO pDataFifo;
						if (StreamID == 1) {
							pDataFifo = pChan.pOF;
						} else {
							pDataFifo = pChan.pEF;
						}

						int WaitRc;
						do {
							int DataCount;
							if ((DataCount = hsshbuf.FifoGetDataCnt(pDataFifo)) < 0) {
								// Operation failed
								RetVal = DataCount;
								break readData;
							}

							if (DataCount > 0) {
								// Transfer the min of DataCount or DataLen
								if (DataCount > DataLen) {
									DataCount = DataLen;
								}

								int GetRc;
								synchronized (pChan.pSO) {
									GetRc = hsshbuf.FifoGetData(pDataFifo, Data,
											DataStart, DataCount);
								}

								if (GetRc != 0) {
									// Operation failed
									RetVal = GetRc;
									break readData;
								}

								// count the bytes as consumed
								synchronized (pChan.pSO) {
									pChan.LC += DataCount;
								}

								// SetFlag 1 only updates the state fields and wakes the
								// supervisor, without setting a transfer bit.
								SetSupervisorStreamEvent(pSSHCO, pChan, StreamID,
										0, 0, 1);

								// Set to the number of bytes read
								RetVal = DataCount;
								break readData;
							}

							// Queued data is returned before a closed output stream is reported,
							// so bytes that arrived before the close are not lost.
							if (pChan.OS != 0) {
								// Output stream closed
								Closed = 1;
								RetVal = 0;
								break readData;
							}
						} while ((WaitRc = SetSupervisorStrmEventWaitReply(
								pSSHCO, pChan, StreamID, 1, 0)) == 0);

						if (WaitRc == 1) {
							TimedOut = 1;
							RetVal = 0;
						} else {
							// The thread is closing
							Closed = 1;
							RetVal = 0;
						}
					}
				}

				// Mark the stream as ended
				if (SSHStreamModifyStartFlag(pChan, StreamID, 1) != 0) {
					Closed = 1;
				}
			}
		}
		hchannel.SSHChannelUnlock(pSSHCO, pChan);

		if (Closed != 0) {
			RxClosed[0] = 1;
			return 0;
		}
		if (TimedOut != 0) {
			TimeOutCond[0] = 1;
			return 0;
		}

		// Return the amount of data read
		return RetVal;
	}

	/**
	 * Writes stream data to the input FIFO ({@code pIF}) of a channel,
	 * respecting the remote window ({@code RW}).
	 * <p>
	 * It locks the target HCHAN, validates {@code StreamID} (must be 0),
	 * enters {@code pChan.pCSR} and marks the stream as started through
	 * {@code SSHStreamModifyStartFlag(..., 0)}. It then appends as much data
	 * as the window allows, decrementing {@code RW} and informing the
	 * supervisor after each part. When the window is used up it waits via
	 * {@code SetSupervisorStrmEventWaitReply}, ending on timeout or close.
	 * Finally, it marks the stream as ended via
	 * {@code SSHStreamModifyStartFlag(..., 1)}.
	 * </p>
	 *
	 * @param pSSHCO the SSH Connect object of the connection
	 * @param ChanNumber the channel number returned when the SSH channel was
	 *            created
	 * @param StreamID the stream to write to, must be 0 (stdin)
	 * @param Data the byte array holding the data
	 * @param DataStart a valid index into the supplied Data array
	 * @param DataLen the length of data to write
	 * @param RxClosed element 0 is set to 1 when the stream is closed
	 * @param TimeOutCond element 0 is set to 1 when the write timed out
	 * @return Returns the amount of data written when all data was written,
	 *         0 on close or timeout, otherwise a negative error value.
	 */
	public static int SSHWriteStreamData(HSSHCON pSSHCO, int ChanNumber,
			int StreamID, byte[] Data, int DataStart, int DataLen,
			int[] RxClosed, int[] TimeOutCond) {
		int Closed = 0;
		int TimedOut = 0;
		int AmtLeft = DataLen;
		int ToWrite = 0;

		if (pSSHCO == null || Data == null || RxClosed == null) {
			return -1;
		}

		RxClosed[0] = 0;
		TimeOutCond[0] = 0;

		if (StreamID != 0) {
			return -3;
		}

		int RetVal = 0;
		HCHAN pChan = hchannel.SSHChannelLookupLock(pSSHCO, ChanNumber);
		if (pChan == null) {
			// Channel no longer exists: report the stream as closed
			RxClosed[0] = 1;
			return 0;
		}

		// Lock the inbound stream
		synchronized (pChan.pCSR) {
			writeData: {
				// Mark the stream as started
				if (SSHStreamModifyStartFlag(pChan, StreamID, 0) != 0) {
					// Stream is not started
					Closed = 1;
				} else if (DataLen > 0) {
					// We will be transfering into the pIF buffer
					HFIFO pDataFifo = pChan.pIF;
					do {
						int WinSpace = pChan.RW;
						if (WinSpace > 0) {
							// Transfer no more than AmtLeft,RW bytes this pass
							ToWrite = AmtLeft;
							if (ToWrite > WinSpace) {
								ToWrite = WinSpace;
							}

							// Transfer data from user buffer to pIF
							synchronized (pChan.pSO) {
								RetVal = hsshbuf.FifoAppendData(pDataFifo, Data,
										DataStart + (DataLen - AmtLeft), ToWrite);

								// Decrement the remote window
								if (RetVal == 0) {
									// RW is lowered only when the append succeeded, so a failed
									// append leaves the window unchanged.
									pChan.RW -= ToWrite;
								}
							}

							if (RetVal != 0) {
								// Operation failed
								break writeData;
							}

							AmtLeft -= ToWrite;

							// Signal the supervisor
							SetSupervisorStreamEvent(pSSHCO, pChan, StreamID, 0, 0,
									0);

							if (AmtLeft == 0) {
								// The full length is returned only when every byte was queued. A
								// timeout or close after a partial write returns 0, although those
								// earlier parts stay in the FIFO and RW is already lowered.
								RetVal = DataLen;
								break writeData;
							}
						}

						// A closed input stream ends the write only after the current window space
						// has been used.
						if (pChan.IS != 0) {
							// Input stream closed
							Closed = 1;
							break writeData;
						}

						// Wait for window space
					} while ((RetVal = SetSupervisorStrmEventWaitReply(pSSHCO,
							pChan, StreamID, 1, 0)) == 0);

					if (RetVal == 1) {
						TimedOut = 1;
					} else {
						// The thread is closing
						Closed = 1;
					}
					RetVal = 0;
				}
			}

			// Mark the stream as ended
			if (SSHStreamModifyStartFlag(pChan, StreamID, 1) != 0) {
				Closed = 1;
			}
		}
		hchannel.SSHChannelUnlock(pSSHCO, pChan);

		if (Closed != 0) {
			RxClosed[0] = 1;
			return 0;
		}
		if (TimedOut != 0) {
			TimeOutCond[0] = 1;
			return 0;
		}

		return RetVal;
	}

	/**
	 * Returns the current timeout value for the specified channel stream
	 * (receive, write, or error).
	 * <p>
	 * It resolves the target channel via {@code SSHChannelLookupLock}, holds
	 * the stream monitor and reads the corresponding timeout field: {@code RTo}
	 * for stream 0, {@code WTo} for stream 1, and {@code ETo} for stream 2
	 * when stderr is in use ({@code EU == 2}). The result is written to
	 * {@code TimeoutValue[0]}.
	 * </p>
	 *
	 * @param pSSHCO the SSH Connect object of the connection
	 * @param ChanNumber the channel number returned when the SSH channel was
	 *            created
	 * @param StreamID the stream: 0 = stdin, 1 = stdout, 2 = stderr
	 * @param TimeoutValue element 0 receives the timeout value
	 * @return Returns {@code 0} if everything checks out and the operation was
	 *         successful, otherwise a {@code <0} error value is returned.
	 */
	public static int SSHGetCurrentStreamTimeout(HSSHCON pSSHCO,
			int ChanNumber, int StreamID, int[] TimeoutValue) {
		if (pSSHCO == null || TimeoutValue == null) {
			return -1;
		}

		if (StreamID != 0 && StreamID != 1 && StreamID != 2) {
			return -3;
		}

		Object pStreamMu;

		int RetVal = 0;
		int TimeOut = 0;

		HCHAN pChan = hchannel.SSHChannelLookupLock(pSSHCO, ChanNumber);
		if (pChan == null) {
			// A missing channel gives -8643 for stdin and -8642 for the other streams.
			return StreamID == 0 ? -8643 : -8642;
		}

		if (StreamID == 0) {
			pStreamMu = pChan.pCSR;
		} else if (StreamID == 1) {
			pStreamMu = pChan.pCSW;
		} else {
			pStreamMu = pChan.pCSE;
		}

		// Lock the stream before accessing these structures
		synchronized (pStreamMu) {
			synchronized (pChan.pSO) {
				switch (StreamID) {
					case 0 :
						// Get the timeout from RTo
						if (pChan.rs == null) {
							RetVal = -8643;
						} else {
							TimeOut = pChan.RTo;
						}
						break;

					case 1 :
						// Get the timeout from WTo
						if (pChan.ws == null) {
							RetVal = -8642;
						} else {
							TimeOut = pChan.WTo;
						}
						break;

					case 2 :
						// Get the timeout from ETo
						if (pChan.es == null) {
							RetVal = -8642;
						} else if (pChan.EU != 2) {
							RetVal = -8641;
						} else {
							TimeOut = pChan.ETo;
						}
						break;

					default :
						break;
				}
			}
		}
		hchannel.SSHChannelUnlock(pSSHCO, pChan);

		// TimeoutValue[0] is written on every path after the lookup, and it stays 0 when RetVal is
		// an error.
		TimeoutValue[0] = TimeOut;

		return RetVal;
	}

	/**
	 * Sets the current timeout value for the specified channel stream
	 * (receive, write, or error).
	 * <p>
	 * It resolves the target channel via {@code SSHChannelLookupLock}, holds
	 * the stream monitor and updates the corresponding timeout field on
	 * {@code HCHAN}: {@code RTo} for stream 0, {@code WTo} for stream 1, and
	 * {@code ETo} for stream 2 when stderr is in use ({@code EU == 2}).
	 * </p>
	 *
	 * @param pSSHCO the SSH Connect object of the connection
	 * @param ChanNumber the channel number returned when the SSH channel was
	 *            created
	 * @param StreamID the stream: 0 = stdin, 1 = stdout, 2 = stderr
	 * @param NewTimeout the new timeout value, must not be negative
	 * @return Returns 0 if everything checks out and the operation was
	 *         successful, otherwise a negative error value.
	 */
	public static int SSHSetCurrentStreamTimeout(HSSHCON pSSHCO,
			int ChanNumber, int StreamID, int NewTimeout) {
		if (pSSHCO == null) {
			return -1;
		}

		// Negative values are rejected. A value of 0 makes SetSupervisorStrmEventWaitReply wait
		// without limit in 10 second chunks.
		if (NewTimeout < 0) {
			return -8650;
		}

		if (StreamID != 0 && StreamID != 1 && StreamID != 2) {
			return -3;
		}

		Object pStreamMu;

		int RetVal = 0;

		HCHAN pChan = hchannel.SSHChannelLookupLock(pSSHCO, ChanNumber);
		if (pChan == null) {
			// A missing channel gives -8643 for stdin and -8642 for the other streams.
			return StreamID == 0 ? -8643 : -8642;
		}

		if (StreamID == 0) {
			pStreamMu = pChan.pCSR;
		} else if (StreamID == 1) {
			pStreamMu = pChan.pCSW;
		} else {
			pStreamMu = pChan.pCSE;
		}

		// Lock the stream before accessing these structures
		synchronized (pStreamMu) {
			synchronized (pChan.pSO) {
				switch (StreamID) {
					case 0 :
						// Set the timeout in RTo
						if (pChan.rs == null) {
							RetVal = -8643;
						} else {
							pChan.RTo = NewTimeout;
						}
						break;

					case 1 :
						// Set the timeout in WTo
						if (pChan.ws == null) {
							RetVal = -8642;
						} else {
							pChan.WTo = NewTimeout;
						}
						break;

					case 2 :
						// Set the timeout in ETo
						if (pChan.es == null) {
							RetVal = -8642;
						} else if (pChan.EU != 2) {
							RetVal = -8641;
						} else {
							pChan.ETo = NewTimeout;
						}
						break;

					default :
						break;
				}
			}
		}

		hchannel.SSHChannelUnlock(pSSHCO, pChan);

		return RetVal;
	}
}
