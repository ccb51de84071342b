package com.bribetra.idkit;

import com.bribetra.commons.img.RawBGRImage;
import com.bribetra.commons.img.RawGrayscaleImage;
import com.bribetra.idkit.IDKit.FingerPosition;
import com.bribetra.idkit.IDKit.ImageFormat;
import com.bribetra.idkit.IDKit.IrisImageType;
import com.bribetra.idkit.IDKit.IrisPosition;
import com.bribetra.idkit.IDKit.LargePrintPosition;
import com.bribetra.idkit.IDKit.PluginTemplateProperties;
import com.bribetra.idkit.IDKit.TemplateFormat;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.ByteByReference;
import com.sun.jna.ptr.IntByReference;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

// PMD:OFF
public class User implements Closeable {

	/**
	 * Read inside handleAPICall after the lock is taken, and written under the write lock.
	 * volatile makes the new value visible to threads that read it without the lock.
	 */
	private volatile IDKit idkit = null;

	/**
	 * The native user handle. It is created once in the constructor and released only in close().
	 */
	protected final Pointer user;

	/**
	 * Read in checkOpened, which some callers run before taking any lock, so it is volatile. It is
	 * set to true only in close().
	 */
	private volatile boolean isClosed = false;

	/**
	 * Queries take the read lock and changes take the write lock. The same lock is used by
	 * InnerUserTags and by other users copying from or into this one.
	 */
	protected ReadWriteLock userLock = new ReentrantReadWriteLock();

	/**
	 * The native user is created through handleAPICall, so the new handle comes from this user's
	 * IDKit instance. If the library returns no handle, an IDKitException with code -1 is thrown.
	 */
	public User(final IDKit idkit) throws IDKitException {
		this.idkit = idkit;

		user = handleAPICall(new Callable<Pointer>() {
			@Override
			public Pointer call() throws IDKitException {
				// This local shadows the field until the result is returned and assigned below.
				Pointer user = IDKit.getLib().IEngine_InitUser();
				if (user == null) {
					throw new IDKitException(
							-1,
							"Failed to create new user. Please make sure that IDKit was initialized and free memory is available.");
				}
				// The hook runs again once the native handle exists, in addition to the call made
				// in handleAPICall.
				keepAlive();
				return user;
			}
		}, this.userLock.readLock());
	}

	/**
	 * The write lock waits until every call in progress, each holding the read or write lock, has
	 * finished. No call can therefore run partly on the old instance and partly on the new one.
	 */
	public void changeIDKitInstance(IDKit idkit) {
		// The closed check runs before the lock, so an already closed user throws
		// IllegalStateException without waiting.
		checkOpened();

		this.userLock.writeLock().lock();
		try {
			this.idkit = idkit;
		} finally {
			this.userLock.writeLock().unlock();
		}
	}

	protected void checkOpened() {
		if (this.isClosed) {
			throw new IllegalStateException(
					"User is closed. IDKit cannot perform any operations on closed user.");
		}
	}

	/**
	 * Every native call on this user goes through here. The lock is taken before the closed check,
	 * so close() cannot free the native user between the check and the call, because close() holds
	 * the write lock. Queries pass the read lock and calls that change the user's contents pass
	 * the write lock. Calls on one user that hold the read lock can run at the same time.
	 */
	protected <T> T handleAPICall(Callable<T> callable, Lock userLock)
			throws IDKitException {
		userLock.lock();
		try {
			checkOpened();
		} catch (IllegalStateException ex) {
			// The try/finally below has not been entered yet. The lock has to be released here, or
			// every call on a closed user would leave it held.
			userLock.unlock();
			throw ex;
		}

		// remember the previously selected idkit instance
		IDKit originalIDKit = null;
		// select() makes this user's IDKit instance current and returns the instance that was
		// current before. If select() throws, originalIDKit stays null and the finally block
		// restores nothing. The idkit field is read only after the lock is held, and
		// changeIDKitInstance needs the write lock, so the instance cannot change while a call is
		// running.
		try {
			// switch to correct idkit instance
			originalIDKit = this.idkit.select();
			keepAlive();

			return callable.call();

		} catch (Exception ex) {
			// Only Exception is caught. Any checked or runtime exception from the callable reaches
			// the caller as an IDKitException. This includes a NullPointerException from reading
			// the length of a null array and an ArrayIndexOutOfBoundsException from an unknown
			// enum code. Errors such as UnsatisfiedLinkError pass through unwrapped, so any
			// fallback for them has to be handled inside the callable.
			if (ex instanceof IDKitException) {
				throw (IDKitException) ex;
			} else {
				throw new IDKitException(ex);
			}
		} finally {
			// restore the previously selected idkit instance
			if (originalIDKit != null) {
				// The previous instance is restored even when the call failed. The lock is
				// released last, so the switch and the restore both happen while the lock is held.
				originalIDKit.select();
			}
			userLock.unlock();
		}
	}

	/**
	 * Runs a native call that also uses another user, holding this user's lock and the other
	 * user's lock. The two locks are taken in ascending order of native user address, as IDKit
	 * does for two users, so two threads that each call with the other user cannot deadlock. For
	 * the same user this user's lock is taken first. The other user is checked open once its lock
	 * is held, so it cannot be closed before the call.
	 */
	private <T> T handleAPICall(final Callable<T> callable, Lock userLock,
			final User other, final Lock otherLock) throws IDKitException {
		final boolean otherFirst = Pointer.nativeValue(other.user) < Pointer
				.nativeValue(user);
		if (otherFirst) {
			otherLock.lock();
		}
		try {
			return handleAPICall(new Callable<T>() {
				public T call() throws Exception {
					if (!otherFirst) {
						otherLock.lock();
					}
					try {
						other.checkOpened();
						return callable.call();
					} finally {
						if (!otherFirst) {
							otherLock.unlock();
						}
					}
				}
			}, userLock);
		} finally {
			if (otherFirst) {
				otherLock.unlock();
			}
		}
	}

	/**
	 * Does nothing in this class. It runs after the instance switch in every call and once the
	 * native user exists, so subclasses can override it.
	 */
	protected void keepAlive() {
	}

	/**
	 * Frees any template, image or data storage information stored in the user
	 * buffer.
	 * 
	 * @throws IDKitException
	 * @exception IllegalStateException
	 */
	public void clear() throws IDKitException {
		// The write lock keeps queries from running while the stored data is cleared.
		handleAPICall(new Callable<Void>() {
			public Void call() throws Exception {
				IDKit.checkError(IDKit.getLib().IEngine_ClearUser(user));
				return null;
			}
		}, this.userLock.writeLock());
	}

	/**
	 * Copies this User and returns the reference to the new User. This
	 * operation may be very time consuming especially when large images are
	 * copied. See function copy for more details.
	 * 
	 * @param copyImages
	 *            set to true to copy all images along with the templates or
	 *            false to copy only the templates.
	 * @return reference to the new User.
	 * @throws IDKitException
	 * @throws IllegalStateException
	 */
	public User clone(final boolean copyImages) throws IDKitException {
		return handleAPICall(new Callable<User>() {
			public User call() throws Exception {
				// The library takes the flag as a byte: 1 copies the images along with the
				// templates, 0 copies the templates only.
				byte withImages = 0;
				if (copyImages) {
					withImages = 1;
				}
				// The clone is bound to the same IDKit instance as this user. The new User takes
				// its own lock, so holding this user's read lock does not block its creation.
				User cloned = new User(idkit);

				try {
					IDKit.checkError(IDKit.getLib().IEngine_CopyUser(cloned.user,
							user, withImages));
				} catch (IDKitException ex) {
					// The new user is released at once rather than left to finalization.
					cloned.close();
					throw ex;
				}
				return cloned;
			}
		}, this.userLock.readLock());
	}

	/**
	 * Copies the content from this User into the destination User.
	 * 
	 * 
	 * @param destination
	 *            user to which the data will be copied to.
	 * @param copyImages
	 *            set to true to copy all images along with the templates or
	 *            false to copy only the templates.
	 *            <p>
	 *            Note: Copying the images (parameter copyImages set to true)
	 *            copies only image data that was previously added into the
	 *            source format. The extraction process is not executed when
	 *            copying the images.
	 *            </p>
	 *            <p>
	 *            Warning: This operation may be very time consuming especially
	 *            when large images are copied. Use getFingerprintImage to
	 *            retrieve individual images or use serializeUser to serialize
	 *            the whole user into a byte array.
	 *            </p>
	 * @throws IDKitException
	 * @throws IllegalStateException
	 */
	public void copy(final User destination, final boolean copyImages)
			throws IDKitException {
		// Runs under this user's read lock and the destination's write lock, the only place its
		// contents change. The destination must be a different User: ReentrantReadWriteLock cannot
		// upgrade this user's held read lock to the write lock, so the same user would block
		// forever.
		handleAPICall(new Callable<Void>() {
			public Void call() throws Exception {
				byte withImages = 0;
				if (copyImages) {
					withImages = 1;
				}
				IDKit.checkError(IDKit.getLib().IEngine_CopyUser(destination.user,
						user, withImages));
				return null;
			}
		}, this.userLock.readLock(), destination, destination.userLock.writeLock());
	}

	/**
	 * Adds a fingerprint image into the user storage. Extracts biometric
	 * templates from the fingerprint image and stores both the templates and
	 * the fingerprint image into the user storage.
	 * 
	 * @param fingerPosition
	 *            finger that is saved as fingerprintImage. Allowed values are:
	 *            POSITION_UNKNOWN, POSITION_LEFT_THUMB, POSITION_LEFT_INDEX,
	 *            POSITION_LEFT_MIDDLE, POSITION_LEFT_RING, POSITION_LEFT_LITTLE,
	 *            POSITION_RIGHT_THUMB, POSITION_RIGHT_INDEX,
	 *            POSITION_RIGHT_MIDDLE, POSITION_RIGHT_RING,
	 *            POSITION_RIGHT_LITTLE
	 * @param fingerprintImage
	 *            a byte array containing fingerprint image to save. Allowed
	 *            fingerprint image formats are: WSQ, Raw, JPEG, JPEG2000 and
	 *            PNG.
	 * @throws IDKitException
	 * @throws IllegalStateException
	 */
	public void addFingerprint(final FingerPosition fingerPosition,
			final byte[] fingerprintImage) throws IDKitException {
		handleAPICall(new Callable<Void>() {
			public Void call() throws Exception {
				// JNA throws UnsatisfiedLinkError when the loaded library has no function under
				// this name. In that case the Ex entry point is tried with the same arguments. An
				// IDKitException from checkError is not caught here, so a rejected image is never
				// sent a second time.
				try {
					// The enum ordinal is sent as the finger code. The declaration order of
					// FingerPosition must therefore match the library's codes, and
					// getFingerPosition maps codes back with values()[code].
					IDKit.checkError(IDKit.getLib()
							.IEngine_AddFingerprint(user,
									fingerPosition.ordinal(),
									fingerprintImage, fingerprintImage.length));
				} catch (UnsatisfiedLinkError err) {
					IDKit.checkError(IDKit.getLib()
							.IEngine_AddFingerprintEx(user,
									fingerPosition.ordinal(),
									fingerprintImage, fingerprintImage.length));
				}
				return null;
			}
		}, this.userLock.writeLock());
	}

	/**
	 * Adds a fingerprint into the user storage. Extracts biometric templates
	 * from the fingerprint image and stores both the templates and the
	 * fingerprint image into the user storage.
	 * 
	 * 
	 * @param fingerPosition
	 *            finger that is saved. Allowed values are: POSITION_UNKNOWN,
	 *            POSITION_LEFT_THUMB, POSITION_LEFT_INDEX, POSITION_LEFT_MIDDLE,
	 *            POSITION_LEFT_RING, POSITION_LEFT_LITTLE, POSITION_RIGHT_THUMB,
	 *            POSITION_RIGHT_INDEX, POSITION_RIGHT_MIDDLE,
	 *            POSITION_RIGHT_RING, POSITION_RIGHT_LITTLE
	 * @param image
	 *            input image.
	 * @throws IDKitException
	 * @throws IllegalStateException
	 */
	public void addFingerprint(final FingerPosition fingerPosition, final RawGrayscaleImage image) throws IDKitException {
		handleAPICall(new Callable<Void>() {
			public Void call() throws Exception {
				// The pixel buffer and its width and height are passed separately. They must
				// describe the same image.
				IDKit.checkError(IDKit.getLib().IEngine_AddFingerprintRAW(user, fingerPosition.ordinal(),
								image.pixelData, image.width, image.height));
				return null;
			}
		}, this.userLock.writeLock());
	}

	/**
	 * Adds a face image into the user storage. Extracts biometric templates
	 * from the face image and stores both the templates and the face image into
	 * the user storage.
	 * 
	 * @param faceImage
	 *            a byte array containing face image to save. Allowed face image
	 *            formats are: WSQ, Raw, JPEG, JPEG2000 and PNG.
	 * @throws IDKitException
	 * @throws IllegalStateException
	 */
	public void addFace(byte[] faceImage) throws IDKitException {
		// Delegates with 0 for both eye distances, so both overloads share one locking path.
		addFace(faceImage, 0, 0);
	}

	/**
	 * Adds a face image into the user storage. Extracts biometric templates
	 * from the face image and stores both the templates and the face image into
	 * the user storage.
	 * 
	 * @param faceImage
	 *            a byte array containing face image to save. Allowed face image
	 *            formats are: WSQ, Raw, JPEG, JPEG2000 and PNG.
	 * @param minEyeDist
	 *            minimum distance between the eyes in pixels. This value can
	 *            not be smaller then value returned by function
	 *            getMinimumEyeDistance.
	 * @param maxEyeDist
	 *            maximum distance between the centers of the eyes in pixels.
	 * @throws IDKitException
	 * @throws IllegalStateException
	 */
	public void addFace(final byte[] faceImage, final int minEyeDist,
			final int maxEyeDist) throws IDKitException {
		handleAPICall(new Callable<Void>() {
			public Void call() throws Exception {
				IDKit.checkError(IDKit.getLib().IEngine_AddFace(user,
						faceImage, faceImage.length, minEyeDist, maxEyeDist));
				return null;
			}
		}, this.userLock.writeLock());
	}

	/**
	 * Adds a face image into the user storage. Extracts biometric templates
	 * from the face image and stores both the templates and the face image into
	 * the user storage.
	 * 
	 * @param image
	 *            input image.
	 * @throws IDKitException
	 * @throws IllegalStateException
	 */
	public void addFace(final RawBGRImage image) throws IDKitException {
		// Delegates with 0 for both eye distances, so both overloads share one locking path.
		addFace(image, 0, 0);
	}

	/**
	 * Adds a face image into the user storage. Extracts biometric templates
	 * from the face image and stores both the templates and the face image into
	 * the user storage.
	 * 
	 * @param image
	 *            input image.
	 * @param minEyeDist
	 *            minimum distance between the eyes in pixels. This value cannot
	 *            be smaller then the value returned by function
	 *            getMinimumEyeDistance.
	 * @param maxEyeDist
	 *            maximum distance between the centers of the eyes in pixels
	 * @throws IDKitException
	 * @throws IllegalStateException
	 */
	public void addFace(final RawBGRImage image, final int minEyeDist, final int maxEyeDist)
			throws IDKitException {
		handleAPICall(new Callable<Void>() {
			public Void call() throws Exception {
				IDKit.checkError(IDKit.getLib().IEngine_AddFaceRAW(user, image.pixelData, image.width, image.height,
								minEyeDist, maxEyeDist));
				return null;
			}
		}, this.userLock.writeLock());
	}

	/**
	 * Adds a large print image into the user storage. Extracts biometric
	 * templates from the large print image and stores both the templates and
	 * the large print image into the user storage.
	 * 
	 * @param position
	 *            position of the palm for the large print image being saved.
	 *            Allowed values are: POSITION_LEFT_FULLPALM,
	 *            POSITION_RIGHT_FULLPALM, POSITION_LEFT_WRITER,
	 *            POSITION_RIGHT_WRITER, POSITION_LEFT_LOWERPALM,
	 *            POSITION_RIGHT_LOWERPALM, POSITION_UNKNOWN_5,
	 *            POSITION_UNKNOWN_6, POSITION_UNKNOWN_7, POSITION_UNKNOWN_8,
	 *            POSITION_NONE
	 * @param largePrintImage
	 *            a byte array containing large print image to save. Allowed
	 *            large print image formats are: WSQ, Raw, JPEG, JPEG2000 and
	 *            PNG.
	 * @throws IDKitException
	 * @throws IllegalStateException
	 */
	public void addLargePrint(final LargePrintPosition position,
			final byte[] largePrintImage) throws IDKitException {
		handleAPICall(new Callable<Void>() {
			public Void call() throws Exception {
				// Large print positions are sent with getValue(), not ordinal(), so their codes do
				// not depend on declaration order. getLargePrintPosition maps them back with
				// valuesMap.
				IDKit.checkError(IDKit.getLib().IEngine_AddLargePrint(user,
						position.getValue(), largePrintImage,
						largePrintImage.length));
				return null;
			}
		}, this.userLock.writeLock());
	}

	/**
	 * Adds a large print into a user storage. Extracts biometric templates from
	 * the large print image and stores both the templates and the large
	 * printimage into the user storage.
	 * 
	 * @param position
	 *            position of the palm for the large print image being saved.
	 *            Allowed values are: POSITION_LEFT_FULLPALM,
	 *            POSITION_RIGHT_FULLPALM, POSITION_LEFT_WRITER,
	 *            POSITION_RIGHT_WRITER, POSITION_LEFT_LOWERPALM,
	 *            POSITION_RIGHT_LOWERPALM, POSITION_UNKNOWN_5,
	 *            POSITION_UNKNOWN_6, POSITION_UNKNOWN_7, POSITION_UNKNOWN_8,
	 *            POSITION_NONE.
	 * @param image
	 *            input image.
	 * @throws IDKitException
	 * @throws IllegalStateException
	 */
	public void addLargePrint(final LargePrintPosition position,
			final RawGrayscaleImage image) throws IDKitException {
		handleAPICall(new Callable<Void>() {
			public Void call() throws Exception {
				IDKit.checkError(IDKit
						.getLib()
						.IEngine_AddLargePrintRAW(user, position.getValue(),
								image.pixelData, image.width, image.height));
				return null;
			}
		}, this.userLock.writeLock());
	}

	/**
	 * Adds an iris image into the user storage. Extracts biometric templates
	 * from the iris image and stores both the templates and the iris image into
	 * the user storage.
	 * 
	 * @param irisPosition
	 *            position of the iris for the iris image being saved. Allowed
	 *            values are: POSITION_LEFT_IRIS, POSITION_RIGHT_IRIS.
	 * @param irisImageType
	 *            Sets the iris image content type. Allowed values are:
	 *            TYPE_IRIS_IMAGE, TYPE_IRIS_TEMPLATE
	 * @param irisImage
	 *            a byte array containing iris image to save. Allowed iris image
	 *            formats are: WSQ, Raw, JPEG, JPEG2000 and PNG.
	 * @param expectedIrisRadius
	 *            approximate value of expected iris radius in the image being
	 *            added to the data storage. Use zero to autodetect iris radius.
	 * @throws IDKitException
	 * @throws IllegalStateException
	 */
	public void addIris(final IrisPosition irisPosition,
			final IrisImageType irisImageType, final byte[] irisImage,
			final int expectedIrisRadius) throws IDKitException {
		handleAPICall(new Callable<Void>() {
			public Void call() throws Exception {
				// The iris position is sent as its ordinal, while the image type uses getValue().
				// Reordering IrisPosition changes the codes sent here and the ones decoded in
				// getIrisPosition.
				IDKit.checkError(IDKit.getLib().IEngine_AddIris(user,
						irisPosition.ordinal(), irisImageType.getValue(),
						irisImage, irisImage.length, expectedIrisRadius));
				return null;
			}
		}, this.userLock.writeLock());
	}

	/**
	 * Adds an iris image into the user storage. Extracts biometric templates
	 * from the iris image and stores both the templates and the iris image into
	 * the user storage.
	 * 
	 * @param irisPosition
	 *            position of the iris for the iris image being saved. Allowed
	 *            values are: POSITION_LEFT_IRIS, POSITION_RIGHT_IRIS.
	 * @param irisImageType
	 *            Sets the iris image content type. Allowed values are:
	 *            TYPE_IRIS_IMAGE, TYPE_IRIS_TEMPLATE
	 * @param image
	 *            input image.
	 * @param expectedIrisRadius
	 *            approximate value of expected iris radius in the image being
	 *            added to the data storage. Use zero to autodetect iris radius.
	 * @throws IDKitException
	 * @throws IllegalStateException
	 */
	public void addIris(final IrisPosition irisPosition,
			final IrisImageType irisImageType, final RawBGRImage image,
			final int expectedIrisRadius) throws IDKitException {
		handleAPICall(new Callable<Void>() {
			public Void call() throws Exception {
				IDKit.checkError(IDKit
						.getLib()
						.IEngine_AddIrisRAW(user, irisPosition.ordinal(),
								irisImageType.getValue(), image.pixelData,
								image.width, image.height, expectedIrisRadius));
				return null;
			}
		}, this.userLock.writeLock());
	}

	/**
	 * Adds fingerprint from file into the user storage. Extracts biometric
	 * templates from the fingerprint image and stores both the templates and
	 * the fingerprint into the user storage.
	 * 
	 * @param fingerPosition
	 *            finger that is saved in filename. Allowed values are:
	 *            POSITION_UNKNOWN, POSITION_LEFT_THUMB, POSITION_LEFT_INDEX,
	 *            POSITION_LEFT_MIDDLE, POSITION_LEFT_RING, POSITION_LEFT_LITTLE,
	 *            POSITION_RIGHT_THUMB, POSITION_RIGHT_INDEX,
	 *            POSITION_RIGHT_MIDDLE, POSITION_RIGHT_RING,
	 *            POSITION_RIGHT_LITTLE
	 * @param filename
	 *            file to the fingerprint image to save. Allowed fingerprint
	 *            image formats are: WSQ, Raw, JPEG, JPEG2000 and PNG.
	 * @throws IDKitException
	 * @throws IllegalStateException
	 */
	public void addFingerprintFromFile(final FingerPosition fingerPosition,
			final String filename) throws IDKitException {
		handleAPICall(new Callable<Void>() {
			public Void call() throws Exception {
				IDKit.checkError(IDKit.getLib()
						.IEngine_AddFingerprintFromFile(user,
								fingerPosition.ordinal(), filename));
				return null;
			}
		}, this.userLock.writeLock());
	}

	/**
	 * Adds a face into the user storage. Extracts biometric templates from the
	 * face image and stores both the templates and the face image into the user
	 * storage.
	 * 
	 * @param filename
	 *            file to the face image to save. Allowed face image formats
	 *            are: WSQ, Raw, JPEG, JPEG2000 and PNG.
	 * @throws IDKitException
	 * @throws IllegalStateException
	 */
	public void addFaceFromFile(final String filename) throws IDKitException {
		// Delegates with 0 for both eye distances, so both overloads share one locking path.
		addFaceFromFile(filename, 0, 0);
	}

	/**
	 * Adds a face into the user storage. Extracts biometric templates from the
	 * face image and stores both the templates and the face image into the user
	 * storage.
	 * 
	 * @param filename
	 *            file to the face image to save. Allowed face image formats
	 *            are: WSQ, Raw, JPEG, JPEG2000 and PNG.
	 * @param minEyeDist
	 *            minimum distance between the eyes in pixels. This value cannot
	 *            be smaller then the value returned by function
	 *            getMinimumEyeDistance.
	 * @param maxEyeDist
	 *            maximum distance between the centers of the eyes in pixels.
	 *            Allowed values are greater or equal to zero.
	 * @throws IDKitException
	 * @throws IllegalStateException
	 */
	public void addFaceFromFile(final String filename, final int minEyeDist,
			final int maxEyeDist) throws IDKitException {
		handleAPICall(new Callable<Void>() {
			public Void call() throws Exception {
				IDKit.checkError(IDKit.getLib().IEngine_AddFaceFromFile(user,
						filename, minEyeDist, maxEyeDist));
				return null;
			}
		}, this.userLock.writeLock());
	}

	/**
	 * Adds a face template into the user storage. Copies the face template
	 * directly without any conversion.
	 * 
	 * @param faceTemplate
	 *            byte array containing face template to save.
	 * @throws IDKitException
	 * @throws IllegalStateException
	 */
	public void addFaceTemplate(final byte[] faceTemplate)
			throws IDKitException {
		handleAPICall(new Callable<Void>() {
			public Void call() throws Exception {
				IDKit.checkError(IDKit.getLib().IEngine_AddFaceTemplate(user,
						faceTemplate, faceTemplate.length));
				return null;
			}
		}, this.userLock.writeLock());
	}

	/**
	 * Adds a large print into the user storage. Extracts biometric templates
	 * from the large print image and stores both the templates and the large
	 * print image into the user storage.
	 * 
	 * @param position
	 *            position of the palm where large print image is taken from.
	 *            Allowed values are: POSITION_LEFT_FULLPALM,
	 *            POSITION_RIGHT_FULLPALM, POSITION_LEFT_WRITER,
	 *            POSITION_RIGHT_WRITER, POSITION_LEFT_LOWERPALM,
	 *            POSITION_RIGHT_LOWERPALM, POSITION_UNKNOWN_5,
	 *            POSITION_UNKNOWN_6, POSITION_UNKNOWN_7, POSITION_UNKNOWN_8,
	 *            POSITION_NONE
	 * @param filename
	 *            Path to the large print image to save. Allowed large print
	 *            image formats are: WSQ, Raw, JPEG, JPEG2000 and PNG.
	 * @throws IDKitException
	 * @throws IllegalStateException
	 */
	public void addLargePrintFromFile(final LargePrintPosition position,
			final String filename) throws IDKitException {
		handleAPICall(new Callable<Void>() {
			public Void call() throws Exception {
				IDKit.checkError(IDKit.getLib()
						.IEngine_AddLargePrintFromFile(user,
								position.getValue(), filename));
				return null;
			}
		}, this.userLock.writeLock());
	}

	/**
	 * Copies the large print template directly into the user storage without
	 * any conversion.
	 * 
	 * @param printTemplate
	 *            byte array containing large print template to save.
	 * @throws IDKitException
	 * @throws IllegalStateException
	 */
	public void addLargePrintTemplate(final byte[] printTemplate)
			throws IDKitException {
		handleAPICall(new Callable<Void>() {
			public Void call() throws Exception {
				IDKit.checkError(IDKit.getLib()
						.IEngine_AddLargePrintTemplate(user, printTemplate,
								printTemplate.length));
				return null;
			}
		}, this.userLock.writeLock());
	}

	/**
	 * Adds an iris into the user storage. Extracts biometric templates from the
	 * iris and stores both the templates and the iris into the user storage.
	 * 
	 * @param irisPosition
	 *            position of the iris in image file. Allowed values are:
	 *            POSITION_LEFT_IRIS, POSITION_RIGHT_IRIS.
	 * @param irisImageType
	 *            Sets the iris image content type. Allowed values are:
	 *            TYPE_IRIS_IMAGE, TYPE_IRIS_TEMPLATE.
	 * @param filename
	 *            file to the iris to save. Allowed iris formats are: WSQ, Raw,
	 *            JPEG, JPEG2000 and PNG.
	 * @param expectedIrisRadius
	 *            approximate value of expected iris radius in the image being
	 *            added to the data storage. Use zero to autodetect iris radius.
	 * @throws IDKitException
	 * @throws IllegalStateException
	 */
	public void addIrisFromFile(final IrisPosition irisPosition,
			final IrisImageType irisImageType, final String filename,
			final int expectedIrisRadius) throws IDKitException {
		handleAPICall(new Callable<Void>() {
			public Void call() throws Exception {
				IDKit.checkError(IDKit.getLib().IEngine_AddIrisFromFile(user,
						irisPosition.ordinal(), irisImageType.getValue(),
						filename, expectedIrisRadius));
				return null;
			}
		}, this.userLock.writeLock());
	}

	/**
	 * Copies the iris template directly into the user storage without any
	 * conversion.
	 * 
	 * @param irisTemplate
	 *            byte array containing iris template to save.
	 * @throws IDKitException
	 * @throws IllegalStateException
	 */
	public void addIrisTemplate(final byte[] irisTemplate)
			throws IDKitException {
		handleAPICall(new Callable<Void>() {
			public Void call() throws Exception {
				IDKit.checkError(IDKit.getLib().IEngine_AddIrisTemplate(user,
						irisTemplate, irisTemplate.length));
				return null;
			}
		}, this.userLock.writeLock());
	}

	/**
	 * Adds a fingerprint from the source user into this user. Copies all data
	 * including templates and fingerprint images.
	 * 
	 * @param fromUser
	 *            source user to copy fingerprint from
	 * @param index
	 *            index of a fingerprint in the source user to copy
	 * @param copyFingerprintImage
	 *            a flag defining if fingerprint image should be copied along
	 *            with templates. When set to false only fingerprint templates
	 *            are copied.
	 * @throws IDKitException
	 * @throws IllegalStateException
	 */
	public void addFingerprintFromUser(final User fromUser, final int index,
			final boolean copyFingerprintImage) throws IDKitException {
		// fromUser may be this same user. A thread that holds the write lock of a
		// ReentrantReadWriteLock may also take its read lock.
		handleAPICall(new Callable<Void>() {
			public Void call() throws Exception {
				byte bWithImage = 0;
				if (copyFingerprintImage) {
					bWithImage = 1;
				}
				IDKit.checkError(IDKit.getLib()
						.IEngine_AddFingerprintFromUser(user,
								fromUser.user, index, bWithImage));
				return null;
			}
		}, this.userLock.writeLock(), fromUser, fromUser.userLock.readLock());
	}

	/**
	 * Adds a fingerprint image into the user storage. Extracts biometric
	 * templates from the fingerprint image and stores both the templates and
	 * the fingerprint image into the user storage.
	 * 
	 * @param fingerprintIndex
	 *            index specifying the template to be changed. The first
	 *            template index is zero.
	 * @param fingerPosition
	 *            finger that is saved as fingerprintImage. Allowed values are:
	 *            POSITION_UNKNOWN, POSITION_LEFT_THUMB, POSITION_LEFT_INDEX,
	 *            POSITION_LEFT_MIDDLE, POSITION_LEFT_RING, POSITION_LEFT_LITTLE,
	 *            POSITION_RIGHT_THUMB, POSITION_RIGHT_INDEX,
	 *            POSITION_RIGHT_MIDDLE, POSITION_RIGHT_RING,
	 *            POSITION_RIGHT_LITTLE
	 * @param fingerprintImage
	 *            a byte array containing fingerprint image to save. Allowed
	 *            fingerprint image formats are: WSQ, Raw, JPEG, JPEG2000 and
	 *            PNG.
	 * @throws IDKitException
	 * @throws IllegalStateException
	 */
	public void setFingerprint(final int fingerprintIndex,
			final FingerPosition fingerPosition, final byte[] fingerprintImage)
			throws IDKitException {
		handleAPICall(new Callable<Void>() {
			public Void call() throws Exception {
				// Same fallback as addFingerprint. A missing entry point leads to one retry
				// through the Ex variant, and a library error propagates without a retry.
				try {
					IDKit.checkError(IDKit.getLib().IEngine_SetFingerprint(
							user, fingerprintIndex, fingerPosition.ordinal(),
							fingerprintImage, fingerprintImage.length));
				} catch (UnsatisfiedLinkError err) {
					IDKit.checkError(IDKit.getLib().IEngine_SetFingerprintEx(
							user, fingerprintIndex, fingerPosition.ordinal(),
							fingerprintImage, fingerprintImage.length));
				}
				return null;
			}
		}, this.userLock.writeLock());
	}

	/**
	 * Stores the fingerprint into the user storage. Extracts biometric
	 * templates from the fingerprint image and stores both the templates and
	 * the fingerprint image into the user storage.
	 * 
	 * @param fingerprintIndex
	 *            index specifying the template to be changed. The first
	 *            template index is zero.
	 * @param fingerPosition
	 *            finger that is saved. Allowed values are: POSITION_UNKNOWN,
	 *            POSITION_LEFT_THUMB, POSITION_LEFT_INDEX, POSITION_LEFT_MIDDLE,
	 *            POSITION_LEFT_RING, POSITION_LEFT_LITTLE, POSITION_RIGHT_THUMB,
	 *            POSITION_RIGHT_INDEX, POSITION_RIGHT_MIDDLE,
	 *            POSITION_RIGHT_RING, POSITION_RIGHT_LITTLE
	 * @param image
	 *            input image.
	 * @throws IDKitException
	 * @throws IllegalStateException
	 */
	public void setFingerprint(final int fingerprintIndex, final FingerPosition fingerPosition, final RawGrayscaleImage image) throws IDKitException {
		handleAPICall(new Callable<Void>() {
			public Void call() throws Exception {
				IDKit.checkError(IDKit.getLib().IEngine_SetFingerprintRAW(user, fingerprintIndex, fingerPosition.ordinal(),
								image.pixelData, image.width, image.height));

				return null;
			}
		}, this.userLock.writeLock());
	}

	/**
	 * Adds fingerprint from file into the user storage. Extracts biometric
	 * templates from the fingerprint image and stores both the templates and
	 * the fingerprint into the user storage.
	 * 
	 * @param fingerprintIndex
	 *            index specifying the template to be changed. The first
	 *            template index is zero.
	 * @param fingerPosition
	 *            finger that is saved in filename. Allowed values are:
	 *            POSITION_UNKNOWN, POSITION_LEFT_THUMB, POSITION_LEFT_INDEX,
	 *            POSITION_LEFT_MIDDLE, POSITION_LEFT_RING, POSITION_LEFT_LITTLE,
	 *            POSITION_RIGHT_THUMB, POSITION_RIGHT_INDEX,
	 *            POSITION_RIGHT_MIDDLE, POSITION_RIGHT_RING,
	 *            POSITION_RIGHT_LITTLE
	 * @param filename
	 *            file to the fingerprint image to save. Allowed fingerprint
	 *            image formats are: WSQ, Raw, JPEG, JPEG2000 and PNG.
	 * @throws IDKitException
	 * @throws IllegalStateException
	 */
	public void setFingerprintFromFile(final int fingerprintIndex, final FingerPosition fingerPosition, final String filename) throws IDKitException {
		handleAPICall(new Callable<Void>() {
			public Void call() throws Exception {
				IDKit.checkError(IDKit.getLib().IEngine_SetFingerprintFromFile(user, fingerprintIndex, fingerPosition.ordinal(), filename));

				return null;
			}
		}, this.userLock.writeLock());
	}

	/**
	 * Stores the face image into the user storage. Extracts biometric templates
	 * from the face image and stores both the templates and the face image into
	 * the user storage.
	 * 
	 * @param faceIndex
	 *            index specifying the template to be changed. The first
	 *            template index is zero.
	 * @param faceImage
	 *            a byte array containing face image to save. Allowed face image
	 *            formats are: WSQ, Raw, JPEG, JPEG2000 and PNG.
	 * @throws IDKitException
	 * @throws IllegalStateException
	 */
	public void setFace(final int faceIndex, final byte[] faceImage)
			throws IDKitException {
		// Delegates with 0 for both eye distances, so both overloads share one locking path.
		setFace(faceIndex, faceImage, 0, 0);
	}

	/**
	 * Stores the face image into the user storage. Extracts biometric templates
	 * from the face image and stores both the templates and the face image into
	 * the user storage.
	 * 
	 * @param faceIndex
	 *            index specifying the template to be changed. The first
	 *            template index is zero.
	 * @param faceImage
	 *            a byte array containing face image to save. Allowed face image
	 *            formats are: WSQ, Raw, JPEG, JPEG2000 and PNG.
	 * @param minEyeDist
	 *            minimum distance between the eyes in pixels. This value can
	 *            not be smaller then value returned by function
	 *            getMinimumEyeDistance.
	 * @param maxEyeDist
	 *            maximum distance between the centers of the eyes in pixels.
	 *            Allowed values are greater or equal to zero.
	 * @throws IDKitException
	 * @throws IllegalStateException
	 */
	public void setFace(final int faceIndex, final byte[] faceImage,
			final int minEyeDist, final int maxEyeDist) throws IDKitException {
		handleAPICall(new Callable<Void>() {
			public Void call() throws Exception {
				IDKit.checkError(IDKit.getLib()
						.IEngine_SetFace(user, faceIndex, faceImage,
								faceImage.length, minEyeDist, maxEyeDist));
				return null;
			}
		}, this.userLock.writeLock());
	}

	/**
	 * Stores the face image into the user storage. Extracts biometric templates
	 * from the face image and stores both the templates and the face image into
	 * the user storage.
	 * 
	 * @param faceIndex
	 *            index specifying the template to be changed. The first
	 *            template index is zero.
	 * @param image
	 *            input image.
	 * @throws IDKitException
	 * @throws IllegalStateException
	 */
	public void setFace(final int faceIndex, final RawBGRImage image) throws IDKitException {
		// Delegates with 0 for both eye distances, so both overloads share one locking path.
		setFace(faceIndex, image, 0, 0);
	}

	/**
	 * Stores the face image into the user storage. Extracts biometric templates
	 * from the face image and stores both the templates and the face image into
	 * the user storage.
	 * 
	 * @param faceIndex
	 *            index specifying the template to be changed. The first
	 *            template index is zero.
	 * @param image
	 *            input image.
	 * @param minEyeDist
	 *            minimum distance between the eyes in pixels. This value can
	 *            not be smaller then value returned by function
	 *            getMinimumEyeDistance.
	 * @param maxEyeDist
	 *            maximum distance between the centers of the eyes in pixels.
	 *            Allowed values are greater or equal to zero.
	 * @throws IDKitException
	 * @throws IllegalStateException
	 */
	public void setFace(final int faceIndex, final RawBGRImage image, final int minEyeDist,
			final int maxEyeDist) throws IDKitException {
		handleAPICall(new Callable<Void>() {
			public Void call() throws Exception {
				IDKit.checkError(IDKit.getLib().IEngine_SetFaceRAW(user, faceIndex,
						image.pixelData, image.width, image.height, minEyeDist, maxEyeDist));
				return null;
			}
		}, this.userLock.writeLock());
	}

	/**
	 * Stores the face template directly into the user storage without any
	 * conversion.
	 * 
	 * @param faceIndex
	 *            index specifying the template to be changed. The first
	 *            template index is zero.
	 * @param templateData
	 *            byte array containing template to save.
	 * @throws IDKitException
	 * @throws IllegalStateException
	 */
	public void setFaceTemplate(final int faceIndex, final byte[] templateData)
			throws IDKitException {
		handleAPICall(new Callable<Void>() {
			public Void call() throws Exception {
				IDKit.checkError(IDKit.getLib().IEngine_SetFaceTemplate(user,
						faceIndex, templateData, templateData.length));
				return null;
			}
		}, this.userLock.writeLock());
	}

	/**
	 * Stores the large print image into the user storage. Extracts biometric
	 * templates from the large print image and stores both the templates and
	 * the large print image into the user storage.
	 * 
	 * @param position
	 *            position of the palm for the large print image being saved.
	 *            Allowed values are: POSITION_LEFT_FULLPALM,
	 *            POSITION_RIGHT_FULLPALM, POSITION_LEFT_WRITER,
	 *            POSITION_RIGHT_WRITER, POSITION_LEFT_LOWERPALM,
	 *            POSITION_RIGHT_LOWERPALM, POSITION_UNKNOWN_5,
	 *            POSITION_UNKNOWN_6, POSITION_UNKNOWN_7, POSITION_UNKNOWN_8,
	 *            POSITION_NONE
	 * @param printIndex
	 *            index specifying the template to be changed. The first
	 *            template index is zero.
	 * @param largePrintImage
	 *            a byte array containing large print image to save. Allowed
	 *            large print image formats are: WSQ, Raw, JPEG, JPEG2000 and
	 *            PNG.
	 * @throws IDKitException
	 * @throws IllegalStateException
	 */
	public void setLargePrint(final LargePrintPosition position,
			final int printIndex, final byte[] largePrintImage)
			throws IDKitException {
		handleAPICall(new Callable<Void>() {
			public Void call() throws Exception {
				IDKit.checkError(IDKit.getLib().IEngine_SetLargePrint(user,
						printIndex, position.getValue(), largePrintImage,
						largePrintImage.length));
				return null;
			}
		}, this.userLock.writeLock());
	}

	/**
	 * Copies the large print into the user storage. Extracts biometric
	 * templates from the large print image and stores both the templates and
	 * the large print image into the user storage.
	 * 
	 * @param printPosition
	 *            position of the palm for the large print image being saved.
	 *            Allowed values are: POSITION_LEFT_FULLPALM,
	 *            POSITION_RIGHT_FULLPALM, POSITION_LEFT_WRITER,
	 *            POSITION_RIGHT_WRITER, POSITION_LEFT_LOWERPALM,
	 *            POSITION_RIGHT_LOWERPALM, POSITION_UNKNOWN_5,
	 *            POSITION_UNKNOWN_6, POSITION_UNKNOWN_7, POSITION_UNKNOWN_8,
	 *            POSITION_NONE
	 * @param printIndex
	 *            index specifying the template to be changed. The first
	 *            template index is zero.
	 * @param image
	 *            input image.
	 * @throws IDKitException
	 * @throws IllegalStateException
	 */
	public void setLargePrint(final LargePrintPosition printPosition,
			final int printIndex, final RawGrayscaleImage image) throws IDKitException {
		handleAPICall(new Callable<Void>() {
			public Void call() throws Exception {
				IDKit.checkError(IDKit.getLib()
						.IEngine_SetLargePrintRAW(user, printIndex,
								printPosition.getValue(), image.pixelData, image.width, image.height));
				return null;
			}
		}, this.userLock.writeLock());
	}

	/**
	 * Stores the large print template directly into the user storage without
	 * any conversion.
	 * 
	 * @param printIndex
	 *            index specifying the template to be changed. The first
	 *            template index is zero.
	 * @param templateData
	 *            byte array containing large print template to save.
	 * @throws IDKitException
	 * @throws IllegalStateException
	 */
	public void setLargePrintTemplate(final int printIndex,
			final byte[] templateData) throws IDKitException {
		handleAPICall(new Callable<Void>() {
			public Void call() throws Exception {
				IDKit.checkError(IDKit.getLib().IEngine_SetLargePrintTemplate(
						user, printIndex, templateData, templateData.length));
				return null;
			}
		}, this.userLock.writeLock());
	}

	/**
	 * Stores the iris image into the user storage. Extracts biometric templates
	 * from the iris image and stores both the templates and the iris image into
	 * the user storage.
	 * 
	 * @param irisIndex
	 *            index specifying the template to be changed. The first
	 *            template index is zero.
	 * @param irisPosition
	 *            position of the iris for the iris image being saved. Allowed
	 *            values are: POSITION_LEFT_IRIS, POSITION_RIGHT_IRIS.
	 * @param irisImageType
	 *            Sets the iris image content type. Allowed values are:
	 *            TYPE_IRIS_IMAGE, TYPE_IRIS_TEMPLATE
	 * @param irisImage
	 *            a byte array containing iris image to save. Allowed iris image
	 *            formats are: WSQ, Raw, JPEG, JPEG2000 and PNG.
	 * @param expectedIrisRadius
	 *            approximate value of expected iris radius in the image being
	 *            added to the data storage. Use zero to autodetect iris radius.
	 * @throws IDKitException
	 * @throws IllegalStateException
	 */
	public void setIris(final int irisIndex, final IrisPosition irisPosition,
			final IrisImageType irisImageType, final byte[] irisImage,
			final int expectedIrisRadius) throws IDKitException {
		handleAPICall(new Callable<Void>() {
			public Void call() throws Exception {
				IDKit.checkError(IDKit.getLib().IEngine_SetIris(user,
						irisIndex, irisPosition.ordinal(),
						irisImageType.getValue(), irisImage, irisImage.length,
						expectedIrisRadius));
				return null;
			}
		}, this.userLock.writeLock());
	}

	/**
	 * Stores the iris image into the user storage. Extracts biometric templates
	 * from the iris image and stores both the templates and the iris image into
	 * the user storage.
	 * 
	 * @param irisIndex
	 *            index specifying the template to be changed. The first
	 *            template index is zero.
	 * @param irisPosition
	 *            position of the iris for the iris image being saved. Allowed
	 *            values are: POSITION_LEFT_IRIS, POSITION_RIGHT_IRIS.
	 * @param irisImageType
	 *            Sets the iris image content type. Allowed values are:
	 *            TYPE_IRIS_IMAGE, TYPE_IRIS_TEMPLATE
	 * @param image
	 *            input image.
	 * @param expectedIrisRadius
	 *            approximate value of expected iris radius in the image being
	 *            added to the data storage. Use zero to autodetect iris radius.
	 * @throws IDKitException
	 * @throws IllegalStateException
	 */
	public void setIris(final int irisIndex, final IrisPosition irisPosition,
			final IrisImageType irisImageType, final RawBGRImage image,
			final int expectedIrisRadius) throws IDKitException {
		handleAPICall(new Callable<Void>() {
			public Void call() throws Exception {
				IDKit.checkError(IDKit.getLib().IEngine_SetIrisRAW(user,
						irisIndex, irisPosition.ordinal(),
						irisImageType.getValue(), image.pixelData, image.width,
						image.height, expectedIrisRadius));
				return null;
			}
		}, this.userLock.writeLock());
	}

	/**
	 * Stores the iris template directly into the user storage without any
	 * conversion.
	 * 
	 * @param irisIndex
	 *            index specifying the template to be changed. The first
	 *            template index is zero.
	 * @param templateData
	 *            byte array containing iris template to save.
	 * @throws IDKitException
	 * @throws IllegalStateException
	 */
	public void setIrisTemplate(final int irisIndex, final byte[] templateData)
			throws IDKitException {
		handleAPICall(new Callable<Void>() {
			public Void call() throws Exception {
				IDKit.checkError(IDKit.getLib().IEngine_SetIrisTemplate(user,
						irisIndex, templateData, templateData.length));
				return null;
			}
		}, this.userLock.writeLock());
	}

	/**
	 * Stores a fingerprint into the user storage from the source user. Copies
	 * all data including templates and fingerprint images.
	 * 
	 * @param fingerprintIndex
	 *            index specifying the template to be changed. The first
	 *            template index is zero.
	 * @param fromUser
	 *            source user to copy fingerprint from.
	 * @param fromIndex
	 *            index of a fingerprint in the source user to copy
	 * @param copyFingerprintImage
	 *            a flag defining if fingerprint image should be copied along
	 *            with templates. When set to false only fingerprint templates
	 *            are copied.
	 * @throws IDKitException
	 * @throws IllegalStateException
	 */
	public void setFingerprintFromUser(final int fingerprintIndex,
			final User fromUser, final int fromIndex,
			final boolean copyFingerprintImage) throws IDKitException {
		// Same rule as addFingerprintFromUser. The source may be this user, because the held
		// write lock allows taking the read lock.
		handleAPICall(new Callable<Void>() {
			public Void call() throws Exception {
				byte bWithImage = 0;
				if (copyFingerprintImage) {
					bWithImage = 1;
				}
				IDKit.checkError(IDKit.getLib()
						.IEngine_SetFingerprintFromUser(user,
								fingerprintIndex, fromUser.user, fromIndex,
								bWithImage));
				return null;
			}
		}, this.userLock.writeLock(), fromUser, fromUser.userLock.readLock());
	}

	/**
	 * Removes a fingerprint from the user storage.
	 * 
	 * @param fingerprintIndex
	 *            index specifying the template to be removed. The first
	 *            template index is zero.
	 * @throws IDKitException
	 * @throws IllegalStateException
	 */
	public void removeFingerprint(final int fingerprintIndex)
			throws IDKitException {
		handleAPICall(new Callable<Void>() {
			public Void call() throws Exception {
				IDKit.checkError(IDKit.getLib().IEngine_RemoveFingerprint(user,
						fingerprintIndex));
				return null;
			}
		}, this.userLock.writeLock());
	}

	/**
	 * Removes a face image from the user storage.
	 * 
	 * @param faceIndex
	 *            index specifying the template to be removed. The first
	 *            template index is zero.
	 * @throws IDKitException
	 * @throws IllegalStateException
	 */
	public void removeFace(final int faceIndex) throws IDKitException {
		handleAPICall(new Callable<Void>() {
			public Void call() throws Exception {
				IDKit.checkError(IDKit.getLib().IEngine_RemoveFace(user,
						faceIndex));
				return null;
			}
		}, this.userLock.writeLock());
	}

	/**
	 * Removes a large print image from the user storage.
	 * 
	 * @param printIndex
	 *            index specifying the template to be removed. The first
	 *            template index is zero.
	 * @throws IDKitException
	 * @throws IllegalStateException
	 */
	public void removeLargePrint(final int printIndex) throws IDKitException {
		handleAPICall(new Callable<Void>() {
			public Void call() throws Exception {
				IDKit.checkError(IDKit.getLib().IEngine_RemoveLargePrint(user,
						printIndex));
				return null;
			}
		}, this.userLock.writeLock());
	}

	/**
	 * Removes a iris from the user storage.
	 * 
	 * @param irisIndex
	 *            index specifying the template to be removed. The first
	 *            template index is zero.
	 * @throws IDKitException
	 * @throws IllegalStateException
	 */
	public void removeIris(final int irisIndex) throws IDKitException {
		handleAPICall(new Callable<Void>() {
			public Void call() throws Exception {
				IDKit.checkError(IDKit.getLib().IEngine_RemoveIris(user,
						irisIndex));
				return null;
			}
		}, this.userLock.writeLock());
	}

	/**
	 * Sets a user data storage used to store any user information in the
	 * library.
	 * 
	 * @param data
	 *            the raw data to be stored in the user data storage. If the
	 *            parameter data is NULL, then the custom data is removed from
	 *            the user storage.
	 * @throws IDKitException
	 * @throws IllegalStateException
	 */
	public void setCustomData(final byte[] data) throws IDKitException {
		handleAPICall(new Callable<Void>() {
			public Void call() throws Exception {
				// A null argument removes the custom data by passing a null pointer with length 0.
				// An empty array sends a non-null buffer with length 0.
				if (data == null) {
					IDKit.checkError(IDKit.getLib().IEngine_SetCustomData(
							user, null, 0));
				} else {
					IDKit.checkError(IDKit.getLib().IEngine_SetCustomData(user,
							data, data.length));
				}
				return null;
			}
		}, this.userLock.writeLock());
	}

	/**
	 * Sets a tag in the user storage.
	 * 
	 * @param name
	 *            tag's name
	 * @param value
	 *            tag's value
	 * @throws IDKitException
	 * @throws IllegalStateException
	 */
	public void setTag(final String name, final String value)
			throws IDKitException {
		// Unlike UserTags.setStringValue, this method checks neither argument for null before the
		// native call.
		handleAPICall(new Callable<Void>() {
			public Void call() throws Exception {
				IDKit.checkError(IDKit.getLib().IEngine_SetStringTag(user,
						name, value));
				return null;
			}
		}, this.userLock.writeLock());
	}

	/**
	 * Gets user data storage.
	 * 
	 * @return custom data stored in user storage, or null if there is none.
	 * @throws IDKitException
	 * @throws IllegalStateException
	 */
	public byte[] getCustomData() throws IDKitException {
		return handleAPICall(new Callable<byte[]>() {
			public byte[] call() throws Exception {
				// Two-call pattern. The first call passes a null buffer and only reports the size.
				// The second call fills a buffer of exactly that size. The read lock is held
				// across both calls, so no write through this class can change the size in
				// between.
				IntByReference length = new IntByReference();

				IDKit.checkError(IDKit.getLib().IEngine_GetCustomData(user,
						null, length));
				// A zero length means no custom data is stored. The result is then null, unlike
				// the other getters, which return an empty array when the size is zero.
				if (length.getValue() == 0) {
					return null;
				}
				byte[] data = new byte[length.getValue()];

				IDKit.checkError(IDKit.getLib().IEngine_GetCustomData(user,
						data, length));
				return data;
			}
		}, this.userLock.readLock());
	}

	/**
	 * Sets the finger position of the fingerprint.
	 * 
	 * @param fingerprintIndex
	 *            index specifying the finger positions to be changed. The first
	 *            position index is zero.
	 * @param fingerPosition
	 *            Sets the finger position. Allowed values are:
	 *            POSITION_UNKNOWN, POSITION_LEFT_THUMB, POSITION_LEFT_INDEX,
	 *            POSITION_LEFT_MIDDLE, POSITION_LEFT_RING, POSITION_LEFT_LITTLE,
	 *            POSITION_RIGHT_THUMB, POSITION_RIGHT_INDEX,
	 *            POSITION_RIGHT_MIDDLE, POSITION_RIGHT_RING,
	 *            POSITION_RIGHT_LITTLE
	 * @throws IDKitException
	 * @throws IllegalStateException
	 */
	public void setFingerPosition(final int fingerprintIndex,
			final FingerPosition fingerPosition) throws IDKitException {
		handleAPICall(new Callable<Void>() {
			public Void call() throws Exception {
				IDKit.checkError(IDKit.getLib().IEngine_SetFingerPosition(user,
						fingerprintIndex, fingerPosition.ordinal()));
				return null;
			}
		}, this.userLock.writeLock());
	}

	/**
	 * Gets the finger position associated with the fingerprint.
	 * 
	 * @param fingerprintIndex
	 *            index specifying the fingerprint. The first position index is
	 *            zero.
	 * @return finger position value. Allowed values are: POSITION_UNKNOWN,
	 *         POSITION_LEFT_THUMB, POSITION_LEFT_INDEX, POSITION_LEFT_MIDDLE,
	 *         POSITION_LEFT_RING, POSITION_LEFT_LITTLE, POSITION_RIGHT_THUMB,
	 *         POSITION_RIGHT_INDEX, POSITION_RIGHT_MIDDLE, POSITION_RIGHT_RING,
	 *         POSITION_RIGHT_LITTLE
	 * @throws IDKitException
	 * @throws IllegalStateException
	 */
	public FingerPosition getFingerPosition(final int fingerprintIndex)
			throws IDKitException {
		return handleAPICall(new Callable<FingerPosition>() {
			public FingerPosition call() throws Exception {
				IntByReference position = new IntByReference();

				IDKit.checkError(IDKit.getLib().IEngine_GetFingerPosition(user,
						fingerprintIndex, position));
				// A code that lies outside FingerPosition's range throws
				// ArrayIndexOutOfBoundsException. handleAPICall turns that into an IDKitException.
				return FingerPosition.values()[position.getValue()];
			}
		}, this.userLock.readLock());
	}

	/**
	 * Returns whether the fingerprint in the user storage contains also the
	 * fingerprint image.
	 * 
	 * @param fingerprintIndex
	 *            index specifying the fingerprint. The first template index is
	 *            zero.
	 * @return status of the query operation. Allowed return values are true
	 *         (fingerprint image is available) or false (fingerprint image is
	 *         not available).
	 * @throws IDKitException
	 * @throws IllegalStateException
	 */
	public boolean fingerprintImageExists(final int fingerprintIndex)
			throws IDKitException {
		return handleAPICall(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				IntByReference exists = new IntByReference();

				IDKit.checkError(IDKit.getLib()
						.IEngine_FingerprintImageExists(user, fingerprintIndex,
								exists));
				// Only an exact value of 1 gives true. Any other value reports that no image is
				// stored.
				return exists.getValue() == 1;
			}
		}, this.userLock.readLock());
	}

	/**
	 * Gets fingerprint image from user fingerprint data.
	 * 
	 * @param fingerprintIndex
	 *            index specifying the fingerprint. The first template index is
	 *            zero.
	 * @param format
	 *            format used to format image data.
	 * @return A buffer containing the image data in the requested format.
	 * @throws IDKitException
	 * @throws IllegalStateException
	 */
	public byte[] getFingerprintImage(final int fingerprintIndex,
			final ImageFormat format) throws IDKitException {
		return handleAPICall(new Callable<byte[]>() {
			public byte[] call() throws Exception {
				IntByReference length = new IntByReference();

				// The first call uses a null buffer to learn the size. The format has to be the
				// same in both calls, because the size depends on it. The read lock keeps writes
				// through this class out between the two calls.
				IDKit.checkError(IDKit.getLib().IEngine_GetFingerprintImage(
						user, fingerprintIndex, format.ordinal(), null, length));

				byte[] image = new byte[length.getValue()];

				IDKit.checkError(IDKit.getLib().IEngine_GetFingerprintImage(
						user, fingerprintIndex, format.ordinal(), image, length));

				return image;
			}
		}, this.userLock.readLock());
	}

	/**
	 * Saves fingerprint image from user fingerprint data.
	 * 
	 * @param fingerprintIndex
	 *            index specifying the fingerprint. The first template index is
	 *            zero.
	 * @param format
	 *            format used to format image data.
	 * @param filename
	 *            path where fingerprint image will be saved.
	 * @throws IDKitException
	 * @throws IllegalStateException
	 */
	public void saveFingerprintImage(final int fingerprintIndex,
			final ImageFormat format, final String filename)
			throws IDKitException {
		// Writes only to the file and leaves the stored user unchanged, so the read lock is
		// enough.
		handleAPICall(new Callable<Void>() {
			public Void call() throws Exception {
				IDKit.checkError(IDKit.getLib().IEngine_SaveFingerprintImage(
						user, fingerprintIndex, format.ordinal(), filename));
				return null;
			}
		}, this.userLock.readLock());
	}

	/**
	 * Gets quality of fingerprint template.
	 * 
	 * @param fingerprintIndex
	 *            index specifying the fingerprint. The first fingerprint index
	 *            is zero.
	 * @return quality in range (0-100). This value indicates relative quality
	 *         of the template. Higher value means higher quality. The template
	 *         with value zero has unknown quality.
	 * @throws IDKitException
	 * @throws IllegalStateException
	 */
	public int getFingerprintQuality(final int fingerprintIndex)
			throws IDKitException {
		return handleAPICall(new Callable<Integer>() {
			public Integer call() throws Exception {
				IntByReference value = new IntByReference();

				IDKit.checkError(IDKit.getLib().IEngine_GetFingerprintQuality(
						user, fingerprintIndex, value));
				return value.getValue();
			}
		}, this.userLock.readLock());
	}

	/**
	 * Gets quality of face template.
	 * 
	 * @param faceIndex
	 *            index of the face in the user
	 * @return quality of the face template. This value indicates relative
	 *         quality of the template. Higher value means higher quality.
	 * @throws IDKitException
	 * @throws IllegalStateException
	 */
	public int getFaceQuality(final int faceIndex) throws IDKitException {
		return handleAPICall(new Callable<Integer>() {
			public Integer call() throws Exception {
				IntByReference value = new IntByReference();

				IDKit.checkError(IDKit.getLib().IEngine_GetFaceQuality(user,
						faceIndex, value));
				return value.getValue();
			}
		}, this.userLock.readLock());
	}

	/**
	 * Gets quality of the large print
	 * 
	 * @param largePrintIndex
	 *            index of the large print in the user
	 * @return quality of the large print in range (0-100). This value indicates
	 *         relative quality of the template. Higher value means higher
	 *         quality. The template with value zero has unknown quality.
	 * @throws IDKitException
	 * @throws IllegalStateException
	 */
	public int getLargePrintQuality(final int largePrintIndex)
			throws IDKitException {
		return handleAPICall(new Callable<Integer>() {
			public Integer call() throws Exception {
				IntByReference value = new IntByReference();

				IDKit.checkError(IDKit.getLib().IEngine_GetLargePrintQuality(
						user, largePrintIndex, value));
				return value.getValue();
			}
		}, this.userLock.readLock());
	}

	/**
	 * Gets quality of the iris template.
	 * 
	 * @param irisIndex
	 *            index of the iris in the user
	 * @return quality of the iris in range (0-100). This value indicates
	 *         relative quality of the template. Higher value means higher
	 *         quality. The template with value zero has unknown quality.
	 * @throws IDKitException
	 * @throws IllegalStateException
	 */
	public int getIrisQuality(final int irisIndex) throws IDKitException {
		return handleAPICall(new Callable<Integer>() {
			public Integer call() throws Exception {
				IntByReference value = new IntByReference();

				IDKit.checkError(IDKit.getLib().IEngine_GetIrisQuality(user,
						irisIndex, value));
				return value.getValue();
			}
		}, this.userLock.readLock());
	}

	/**
	 * Sets the position of the large print.
	 * 
	 * @param largePrintIndex
	 *            index specifying the large print palm positions to be
	 *            changed. The first template index is zero.
	 * @param position
	 *            position of the palm for the template being saved. Allowed
	 *            values are: POSITION_LEFT_FULLPALM, POSITION_RIGHT_FULLPALM,
	 *            POSITION_LEFT_WRITER, POSITION_RIGHT_WRITER,
	 *            POSITION_LEFT_LOWERPALM, POSITION_RIGHT_LOWERPALM,
	 *            POSITION_UNKNOWN_5, POSITION_UNKNOWN_6, POSITION_UNKNOWN_7,
	 *            POSITION_UNKNOWN_8, POSITION_NONE.
	 * @throws IDKitException
	 * @throws IllegalStateException
	 */
	public void setLargePrintPosition(final int largePrintIndex,
			final LargePrintPosition position) throws IDKitException {
		handleAPICall(new Callable<Void>() {
			public Void call() throws Exception {
				IDKit.checkError(IDKit.getLib().IEngine_SetLargePrintPosition(
						user, largePrintIndex, position.getValue()));
				return null;
			}
		}, this.userLock.writeLock());
	}

	/**
	 * Sets the iris position of the iris template.
	 * 
	 * @param irisIndex
	 *            index specifying the iris positions to be changed. The first
	 *            position index is zero.
	 * @param position
	 *            position of the iris for the iris image being saved. Allowed
	 *            values are: POSITION_LEFT_IRIS, POSITION_RIGHT_IRIS.
	 * @throws IDKitException
	 * @throws IllegalStateException
	 */
	public void setIrisPosition(final int irisIndex, final IrisPosition position)
			throws IDKitException {
		handleAPICall(new Callable<Void>() {
			public Void call() throws Exception {
				IDKit.checkError(IDKit.getLib().IEngine_SetIrisPosition(user,
						irisIndex, position.ordinal()));
				return null;
			}
		}, this.userLock.writeLock());
	}

	/**
	 * Gets the large print position.
	 * 
	 * @param largePrintIndex
	 *            index specifying the large print. The first position index is
	 *            zero.
	 * @return position of the palm for the template being saved. Allowed values
	 *         are: POSITION_LEFT_FULLPALM, POSITION_RIGHT_FULLPALM,
	 *         POSITION_LEFT_WRITER, POSITION_RIGHT_WRITER,
	 *         POSITION_LEFT_LOWERPALM, POSITION_RIGHT_LOWERPALM,
	 *         POSITION_UNKNOWN_5, POSITION_UNKNOWN_6, POSITION_UNKNOWN_7,
	 *         POSITION_UNKNOWN_8, POSITION_NONE.
	 * @throws IDKitException
	 * @throws IllegalStateException
	 */
	public LargePrintPosition getLargePrintPosition(final int largePrintIndex)
			throws IDKitException {
		return handleAPICall(new Callable<LargePrintPosition>() {
			public LargePrintPosition call() throws Exception {
				IntByReference position = new IntByReference();

				IDKit.checkError(IDKit.getLib().IEngine_GetLargePrintPosition(
						user, largePrintIndex, position));
				return LargePrintPosition.valuesMap(position.getValue());
			}
		}, this.userLock.readLock());
	}

	/**
	 * Gets the iris position.
	 * 
	 * @param irisIndex
	 *            index specifying the iris. The first position index is zero.
	 * @return position of the iris for the iris image being saved. Allowed
	 *         values are: POSITION_LEFT_IRIS, POSITION_RIGHT_IRIS.
	 * @throws IDKitException
	 * @throws IllegalStateException
	 */
	public IrisPosition getIrisPosition(final int irisIndex)
			throws IDKitException {
		return handleAPICall(new Callable<IrisPosition>() {
			public IrisPosition call() throws Exception {
				IntByReference position = new IntByReference();

				IDKit.checkError(IDKit.getLib().IEngine_GetIrisPosition(user,
						irisIndex, position));
				// Same mapping as getFingerPosition. The returned code indexes the declaration
				// order of IrisPosition, so an unknown code surfaces as an IDKitException.
				return IrisPosition.values()[position.getValue()];
			}
		}, this.userLock.readLock());
	}

	/**
	 * Gets number of fingerprint templates present in user storage.
	 * 
	 * @return actual number of fingerprint templates in user storage.
	 * @throws IDKitException
	 * @throws IllegalStateException
	 */
	public int getFingerprintCount() throws IDKitException {
		return handleAPICall(new Callable<Integer>() {
			public Integer call() throws Exception {
				IntByReference value = new IntByReference();

				IDKit.checkError(IDKit.getLib().IEngine_GetFingerprintCount(
						user, value));
				return value.getValue();
			}
		}, this.userLock.readLock());
	}

	/**
	 * Gets number of face templates present in user storage.
	 * 
	 * @return number of face template in user storage.
	 * @throws IDKitException
	 * @throws IllegalStateException
	 */
	public int getFaceCount() throws IDKitException {
		return handleAPICall(new Callable<Integer>() {
			public Integer call() throws Exception {
				IntByReference value = new IntByReference();

				IDKit.checkError(IDKit.getLib().IEngine_GetFaceCount(user,
						value));
				return value.getValue();
			}
		}, this.userLock.readLock());
	}

	/**
	 * Gets number of large print templates present in user storage.
	 * 
	 * @return actual number of large print templates in user storage.
	 * @throws IDKitException
	 * @throws IllegalStateException
	 */
	public int getLargePrintCount() throws IDKitException {
		return handleAPICall(new Callable<Integer>() {
			public Integer call() throws Exception {
				IntByReference value = new IntByReference();

				IDKit.checkError(IDKit.getLib().IEngine_GetLargePrintCount(
						user, value));
				return value.getValue();
			}
		}, this.userLock.readLock());
	}

	/**
	 * Gets number of iris templates present in user storage.
	 * 
	 * @return actual number of iris templates in user storage.
	 * @throws IDKitException
	 * @throws IllegalStateException
	 */
	public int getIrisCount() throws IDKitException {
		return handleAPICall(new Callable<Integer>() {
			public Integer call() throws Exception {
				IntByReference value = new IntByReference();

				IDKit.checkError(IDKit.getLib().IEngine_GetIrisCount(user,
						value));
				return value.getValue();
			}
		}, this.userLock.readLock());
	}

	/**
	 * Gets saved minutiae image.
	 * 
	 * @param fingerprintIndex
	 *            index specifying the fingerprint. The first fingerprint index
	 *            is zero.
	 * @param imageFormat
	 *            format of the saved image
	 * @throws IDKitException
	 * @throws IllegalStateException
	 * @return image data
	 */
	public byte[] getMinutiaeImage(final int fingerprintIndex,
			final ImageFormat imageFormat) throws IDKitException {
		return handleAPICall(new Callable<byte[]>() {
			public byte[] call() throws Exception {
				IntByReference length = new IntByReference();

				IDKit.checkError(IDKit.getLib().IEngine_GetMinutiaeImage(user,
						fingerprintIndex, imageFormat.ordinal(), null, length));

				byte[] image = new byte[length.getValue()];

				IDKit.checkError(IDKit.getLib().IEngine_GetMinutiaeImage(user,
						fingerprintIndex, imageFormat.ordinal(), image, length));

				return image;
			}
		}, this.userLock.readLock());
	}

	/**
	 * Saves minutiae image to the file. Minutiae image is a fingerprint image
	 * with minutiae drawn into it.
	 * 
	 * @param fingerprintIndex
	 *            index specifying the fingerprint. The first fingerprint index
	 *            is zero.
	 * @param format
	 *            format used to save the image
	 * @param filename
	 *            path where image will be saved
	 * @throws IDKitException
	 * @throws IllegalStateException
	 */
	public void saveMinutiaeImage(final int fingerprintIndex,
			final ImageFormat format, final String filename)
			throws IDKitException {
		// Writes only to the file and leaves the stored user unchanged, so the read lock is
		// enough.
		handleAPICall(new Callable<Void>() {
			public Void call() throws Exception {
				IDKit.checkError(IDKit.getLib().IEngine_SaveMinutiaeImage(user,
						fingerprintIndex, format.ordinal(), filename));
				return null;
			}
		}, this.userLock.readLock());
	}

	/**
	 * Attaches raw fingerprint image to the user. Image is attached without any
	 * transformations and without any validity checks.
	 * 
	 * @param fingerprintIndex
	 *            index specifying the fingerprint. The first fingerprint index
	 *            is zero.
	 * @param fingerprintImage
	 *            fingerprint image to be attached to the template
	 * @throws IDKitException
	 * @throws IllegalStateException
	 */
	public void attachFingerprintImage(final int fingerprintIndex,
			final byte[] fingerprintImage) throws IDKitException {
		handleAPICall(new Callable<Void>() {
			public Void call() throws Exception {
				IDKit.checkError(IDKit.getLib().IEngine_AttachFingerprintImage(
						user, fingerprintIndex, fingerprintImage));
				return null;
			}
		}, this.userLock.writeLock());
	}

	/**
	 * Exports template which can be later in matching.
	 * 
	 * @param type
	 *            template format.
	 * @return template in the buffer.
	 * @throws IDKitException
	 * @throws IllegalStateException
	 */
	public byte[] exportUserTemplate(final TemplateFormat type)
			throws IDKitException {
		return handleAPICall(new Callable<byte[]>() {
			public byte[] call() throws Exception {
				IntByReference length = new IntByReference();

				// The template format is sent as the ordinal of TemplateFormat, so its declaration
				// order must match the library's codes. The size query and the fill use the same
				// format.
				IDKit.checkError(IDKit.getLib().IEngine_ExportUserTemplate(
						user, type.ordinal(), null, length));

				byte[] data = new byte[length.getValue()];

				IDKit.checkError(IDKit.getLib().IEngine_ExportUserTemplate(
						user, type.ordinal(), data, length));
				return data;
			}
		}, this.userLock.readLock());
	}

	/**
	 * Exports compact template which can be later in matching.
	 * 
	 * @param fingerprintIndex
	 *            index of the fingerprint template. The first template index is
	 *            zero.
	 * @param maxTemplateSize
	 *            maximum allowed size of the template in bytes. The function
	 *            tries to compress the template to given size. If this value is
	 *            zero or higher than the original size of the template no
	 *            compression is performed.
	 * @return template in the buffer.
	 * @throws IDKitException
	 * @throws IllegalStateException
	 */
	public byte[] exportCompactTemplate(final int fingerprintIndex,
			final int maxTemplateSize) throws IDKitException {
		return handleAPICall(new Callable<byte[]>() {
			public byte[] call() throws Exception {
				IntByReference length = new IntByReference();

				// maxTemplateSize is passed unchanged to both calls, so the size reported first
				// matches the buffer filled second.
				IDKit.checkError(IDKit.getLib().IEngine_ExportCompactTemplate(
						user, fingerprintIndex, maxTemplateSize, null, length));

				byte[] data = new byte[length.getValue()];

				IDKit.checkError(IDKit.getLib().IEngine_ExportCompactTemplate(
						user, fingerprintIndex, maxTemplateSize, data, length));
				return data;
			}
		}, this.userLock.readLock());
	}

	/**
	 * Gets face template.
	 * 
	 * @param faceIndex
	 *            index of the face template in the user
	 * @return byte array containing face template.
	 * @throws IDKitException
	 * @throws IllegalStateException
	 */
	public byte[] getFaceTemplate(final int faceIndex) throws IDKitException {
		return handleAPICall(new Callable<byte[]>() {
			public byte[] call() throws Exception {
				IntByReference length = new IntByReference();

				IDKit.checkError(IDKit.getLib().IEngine_GetFaceTemplate(user,
						faceIndex, null, length));
				byte[] templateData = new byte[length.getValue()];

				IDKit.checkError(IDKit.getLib().IEngine_GetFaceTemplate(user,
						faceIndex, templateData, length));

				return templateData;
			}
		}, this.userLock.readLock());
	}

	/**
	 * Gets large print template.
	 * 
	 * @param printIndex
	 *            index of the large print template in the user
	 * @return byte array containing large print template.
	 * @throws IDKitException
	 * @throws IllegalStateException
	 */
	public byte[] getLargePrintTemplate(final int printIndex)
			throws IDKitException {
		return handleAPICall(new Callable<byte[]>() {
			public byte[] call() throws Exception {
				IntByReference length = new IntByReference();

				IDKit.checkError(IDKit.getLib().IEngine_GetLargePrintTemplate(
						user, printIndex, null, length));
				byte[] templateData = new byte[length.getValue()];

				IDKit.checkError(IDKit.getLib().IEngine_GetLargePrintTemplate(
						user, printIndex, templateData, length));

				return templateData;
			}
		}, this.userLock.readLock());
	}

	/**
	 * Gets iris template.
	 * 
	 * @param irisIndex
	 *            index of the iris template in the user
	 * @return template buffer containing iris template.
	 * @throws IDKitException
	 * @throws IllegalStateException
	 */
	public byte[] getIrisTemplate(final int irisIndex) throws IDKitException {
		return handleAPICall(new Callable<byte[]>() {
			public byte[] call() throws Exception {
				IntByReference length = new IntByReference();

				IDKit.checkError(IDKit.getLib().IEngine_GetIrisTemplate(user,
						irisIndex, null, length));
				byte[] templateData = new byte[length.getValue()];

				IDKit.checkError(IDKit.getLib().IEngine_GetIrisTemplate(user,
						irisIndex, templateData, length));

				return templateData;
			}
		}, this.userLock.readLock());
	}

	/**
	 * Imports a fingeprint compact template into the user.
	 * 
	 * @param position
	 *            finger that is saved as data buffer. Allowed values are:
	 *            POSITION_UNKNOWN, POSITION_LEFT_THUMB, POSITION_LEFT_INDEX,
	 *            POSITION_LEFT_MIDDLE, POSITION_LEFT_RING, POSITION_LEFT_LITTLE,
	 *            POSITION_RIGHT_THUMB, POSITION_RIGHT_INDEX,
	 *            POSITION_RIGHT_MIDDLE, POSITION_RIGHT_RING,
	 *            POSITION_RIGHT_LITTLE
	 * @param buffer
	 *            a byte buffer containing a fingerprint
	 * @throws IDKitException
	 * @throws IllegalStateException
	 */
	public void importCompactTemplate(final FingerPosition position,
			final byte[] buffer) throws IDKitException {
		handleAPICall(new Callable<Void>() {
			public Void call() throws Exception {
				// The buffer comes before the position here, unlike most add calls. The position
				// is the ordinal of FingerPosition.
				IDKit.checkError(IDKit.getLib().IEngine_ImportCompactTemplate(
						user, buffer, position.ordinal()));

				return null;
			}
		}, this.userLock.writeLock());
	}

	/**
	 * Serializes user to a buffer.
	 * 
	 * Note: serializing the images (parameter serializeImages set to true)
	 * works only on user that has all images available in memory (such as a new
	 * loaded user from images or a copy of a full user including images). If
	 * the user is deserialized with the images, they are not loaded to memory -
	 * the image files have to be read from the storage when needed. Deserialized
	 * user and its images can be serialized again without loading all images to
	 * the memory.
	 * 
	 * @param serializeImages
	 *            serialise images as well
	 * @return byte array of user data
	 * @throws IDKitException
	 */
	public byte[] serializeUser(final boolean serializeImages)
			throws IDKitException {
		return handleAPICall(new Callable<byte[]>() {
			public byte[] call() throws Exception {
				byte withImages = 0;
				if (serializeImages) {
					withImages = 1;
				}
				IntByReference length = new IntByReference();

				// The images flag must be the same in both calls. The size reported by the first
				// call depends on it, and the second call writes into a buffer of that size.
				IDKit.checkError(IDKit.getLib().IEngine_SerializeUser(user,
						withImages, null, length));
				byte[] data = new byte[length.getValue()];

				IDKit.checkError(IDKit.getLib().IEngine_SerializeUser(user,
						withImages, data, length));
				return data;
			}
		}, this.userLock.readLock());
	}

	/**
	 * Deserializes user from a byte array.
	 * 
	 * Note: deserializing the images does not load them to memory - the image
	 * files have to be read from the storage when needed. Deserialized user and
	 * its images can be serialized again without loading all images to the
	 * memory.
	 * 
	 * @param data
	 *            serialized data.
	 * @param idkit
	 *            IDKit instance the new user belongs to.
	 * @return deserialized user
	 * @throws IDKitException
	 */
	public static User deserializeUser(final byte[] data, IDKit idkit)
			throws IDKitException {
		// handleAPICall makes the new user's IDKit instance current for the call. A user that
		// cannot be read is closed at once; its write lock is reentrant, so close() can take it.
		final User user = new User(idkit);

		user.handleAPICall(new Callable<Void>() {
			public Void call() throws Exception {
				try {
					IDKit.checkError(IDKit.getLib().IEngine_DeserializeUser(
							user.getUserPointer(), data));
				} catch (IDKitException ex) {
					user.close();
					throw ex;
				}
				return null;
			}
		}, user.userLock.writeLock());
		return user;
	}

	/**
	 * Imports template into the user.
	 * 
	 * @param type
	 *            template type in the buffer.
	 * @param data
	 *            buffer containing biometric template.
	 * @throws IDKitException
	 * @throws IllegalStateException
	 */
	public void importUserTemplate(final TemplateFormat type, final byte[] data)
			throws IDKitException {
		handleAPICall(new Callable<Void>() {
			public Void call() throws Exception {
				IDKit.checkError(IDKit.getLib().IEngine_ImportUserTemplate(user,
						type.ordinal(), data));
				return null;
			}
		}, this.userLock.writeLock());
	}

	/**
	 * Gets minutiae points from fingerprint template.
	 * 
	 * @param fingerprintIndex
	 *            index of the fingerprint. The first fingerprint index is zero.
	 * @return minutiae points
	 * @throws IDKitException
	 * @throws IllegalStateException
	 */
	public MinutiaPoint[] getMinutiaePoints(final int fingerprintIndex)
			throws IDKitException {
		return handleAPICall(new Callable<MinutiaPoint[]>() {
			public MinutiaPoint[] call() throws Exception {
				IntByReference count = new IntByReference();
				// The native call writes into this fixed array of MAX_MINUTIAE_COUNT entries. Only
				// the first count entries are read, so count must not exceed it.
				IENGINE_MINUTIAE[] minutiae = new IENGINE_MINUTIAE[IDKit.MAX_MINUTIAE_COUNT];

				IDKit.checkError(IDKit.getLib().IEngine_GetMinutiaePoints(user,
						fingerprintIndex, count, minutiae));
				MinutiaPoint[] mp = new MinutiaPoint[count.getValue()];
				for (int i = 0; i < mp.length; i++) {
					mp[i] = new MinutiaPoint(minutiae[i].angle, minutiae[i].x, minutiae[i].y,
							minutiae[i].type, minutiae[i].quality);
				}
				return mp;
			}
		}, this.userLock.readLock());
	}

	/**
	 * Gets deltas and cores from fingerprint template.
	 * 
	 * @param fingerprintIndex
	 *            index of the fingerprint. The first fingerprint index is zero.
	 * @return deltas and cores
	 * @throws IDKitException
	 * @throws IllegalStateException
	 */
	public CriticalPoint[] getDeltasAndCores(final int fingerprintIndex)
			throws IDKitException {
		return handleAPICall(new Callable<CriticalPoint[]>() {
			public CriticalPoint[] call() throws Exception {
				IntByReference count = new IntByReference();
				// Capacity is MAX_CRITICAL_POINTS_COUNT entries. As with minutiae, only the first
				// count entries are converted, so count must stay within it.
				IENGINE_CRITICAL_POINT[] points = new IENGINE_CRITICAL_POINT[IDKit.MAX_CRITICAL_POINTS_COUNT];

				IDKit.checkError(IDKit.getLib().IEngine_GetDeltasAndCores(user,
						fingerprintIndex, count, points));
				CriticalPoint[] cp = new CriticalPoint[count.getValue()];
				for (int i = 0; i < cp.length; i++) {
					cp[i] = new CriticalPoint(points[i].angle, points[i].x, points[i].y,
							points[i].type);
				}
				return cp;
			}
		}, this.userLock.readLock());
	}

	/**
	 * Returns the raw handle with no lock and no closed check. Callers must not use it after
	 * close().
	 */
	Pointer getUserPointer() {
		return this.user;
	}

	@Override
	protected void finalize() throws Throwable {
		// Frees the native user when the object is finalized, through the same locked path as
		// close().
		close();
		super.finalize();
	}

	@Override
	public void close() throws IOException {
		// The write lock waits for every call still running on this user before the handle is
		// freed. checkOpened makes a second close() throw IllegalStateException.
		this.userLock.writeLock().lock();
		try {
			checkOpened();

			if (!this.isClosed) {
				// The flag is set before the free. Even if the library reports an error, later
				// calls then throw IllegalStateException instead of reaching the library with this
				// handle again.
				this.isClosed = true;

				IDKit.checkError(IDKit.getLib().IEngine_FreeUser(this.user));
			}
		} catch (IDKitException ex) {
			// close() may only declare IOException, so a library error is wrapped in an unchecked
			// RuntimeException.
			throw new RuntimeException(ex);
		} finally {
			this.userLock.writeLock().unlock();
		}
	}

	public void addPluginTemplate(final int pluginUID, final PluginTemplateProperties properties,
			final byte[] templateData) throws IDKitException {
		handleAPICall(new Callable<Void>() {
			public Void call() throws Exception {
				// pluginUID is written into the caller's properties object before the native call.
				// The object keeps that value even if the call fails.
				properties.pluginUID = pluginUID;

				IDKit.checkError(IDKit.getLib().IEngine_AddPluginTemplate(user,
						pluginUID, properties.templateType, properties.bioPosition,
						properties.templateQuality, properties.extractorMajorVersion, properties.extractorMinorVersion,
						templateData, templateData.length));
				return null;
			}
		}, this.userLock.writeLock());
	}

	public void setPluginTemplate(final int templateIndex, final int pluginUID,
			final PluginTemplateProperties properties, final byte[] templateData) throws IDKitException {
		handleAPICall(new Callable<Void>() {
			public Void call() throws Exception {
				// As in addPluginTemplate, the caller's properties object is changed before the
				// call, and the index selects which stored plugin template is replaced.
				properties.pluginUID = pluginUID;

				IDKit.checkError(IDKit.getLib().IEngine_SetPluginTemplate(user,
						templateIndex, pluginUID, properties.templateType, properties.bioPosition,
						properties.templateQuality, properties.extractorMajorVersion, properties.extractorMinorVersion,
						templateData, templateData.length));
				return null;
			}
		}, this.userLock.writeLock());
	}

	public byte[] getPluginTemplate(final int templateIndex, final PluginTemplateProperties properties)
			throws IDKitException {
		return handleAPICall(new Callable<byte[]>() {
			public byte[] call() throws Exception {
				IntByReference pluginUID = new IntByReference();
				ByteByReference templateType = new ByteByReference();
				ByteByReference bioPosition = new ByteByReference();
				ByteByReference templateQuality = new ByteByReference();
				ByteByReference extractorMajorVersion = new ByteByReference();
				ByteByReference extractorMinorVersion = new ByteByReference();
				IntByReference len = new IntByReference();

				// The first call fills the metadata references and the size, and the second call
				// fills the data. Both calls use the same index, so the data matches the metadata.
				IDKit.checkError(IDKit.getLib().IEngine_GetPluginTemplate(user,
						templateIndex, pluginUID,
						templateType, bioPosition, templateQuality,
						extractorMajorVersion, extractorMinorVersion, null, len));

				byte[] pluginTemplate = new byte[len.getValue()];

				IDKit.checkError(IDKit.getLib().IEngine_GetPluginTemplate(user,
						templateIndex, pluginUID,
						templateType, bioPosition, templateQuality,
						extractorMajorVersion, extractorMinorVersion, pluginTemplate, len));

				// properties is updated only after both native calls have succeeded. On failure
				// the caller's object is left as it was.
				properties.pluginUID = pluginUID.getValue();
				properties.templateType = templateType.getValue();
				properties.bioPosition = bioPosition.getValue();
				properties.templateQuality = templateQuality.getValue();
				properties.extractorMajorVersion = extractorMajorVersion.getValue();
				properties.extractorMinorVersion = extractorMinorVersion.getValue();

				return pluginTemplate;
			}
		}, this.userLock.readLock());
	}

	public void removePluginTemplate(final int templateIndex) throws IDKitException {
		handleAPICall(new Callable<Void>() {
			public Void call() throws Exception {
				IDKit.checkError(IDKit.getLib().IEngine_RemovePluginTemplate(user,
						templateIndex));
				return null;
			}
		}, this.userLock.writeLock());
	}

	public int getPluginTemplateCount() throws IDKitException {
		return handleAPICall(new Callable<Integer>() {
			public Integer call() throws Exception {
				IntByReference templateCount = new IntByReference();

				IDKit.checkError(IDKit.getLib().IEngine_GetPluginTemplateCount(user, templateCount));

				return templateCount.getValue();
			}
		}, this.userLock.readLock());
	}

	/**
	 * Returns the instance of UserTags allowing to obtain information about
	 * tags.
	 * 
	 * @return instance of UserTags.
	 * @throws IDKitException
	 */
	public UserTags getTags() throws IDKitException {
		// No tag data is read here. Each method of the returned object takes this user's lock
		// itself, so after close() those methods throw IllegalStateException.
		return handleAPICall(new Callable<UserTags>() {
			public UserTags call() throws Exception {
				return new InnerUserTags();
			}
		}, this.userLock.readLock());
	}

	/**
	 * This is an inner class bound to the enclosing User. Every tag operation goes through that
	 * user's handleAPICall, so it uses its lock and IDKit instance.
	 */
	private class InnerUserTags extends UserTags {

		@Override
		public String getStringValue(final String tag) throws IDKitException {
			// The null check runs before handleAPICall. The caller therefore gets a
			// NullPointerException rather than the IDKitException that handleAPICall would wrap it
			// in.
			if (tag == null) {
				throw new NullPointerException();
			}

			return handleAPICall(new Callable<String>() {
				public String call() throws Exception {

					IntByReference result = new IntByReference();

					IDKit.checkError(IDKit.getLib().IEngine_HasTag(user, tag,
							result));
					// Only a result of exactly 1 means the tag exists. For any other value, null
					// is returned without asking for the size.
					if (result.getValue() != 1) {
						return null;
					}

					// get buffer length
					IntByReference length = new IntByReference();

					IDKit.checkError(IDKit.getLib().IEngine_GetStringTag(user,
							tag, null, length));

					// get data
					byte[] value = new byte[length.getValue()];

					IDKit.checkError(IDKit.getLib().IEngine_GetStringTag(user,
							tag, value, length));

					// Native.toString(byte[]) stops at the first zero byte, so a terminator or
					// padding in the buffer is not part of the result. It decodes with JNA's
					// default encoding.
					return Native.toString(value);
				}
			}, userLock.readLock());
		}

		@Override
		protected boolean hasTag(final String tag) throws IDKitException {
			if (tag == null) {
				throw new NullPointerException();
			}

			return handleAPICall(new Callable<Boolean>() {
				public Boolean call() throws Exception {

					IntByReference result = new IntByReference();

					IDKit.checkError(IDKit.getLib().IEngine_HasTag(user, tag,
							result));
					// Only a result of exactly 1 counts as present.
					return result.getValue() == 1;
				}
			}, userLock.readLock());
		}

		@Override
		protected void setStringValue(final String tag, final String value)
				throws IDKitException {
			// Both tag and value are rejected when null, before the lock is taken. To remove a
			// tag, use clearTag.
			if (tag == null || value == null) {
				throw new NullPointerException();
			}

			handleAPICall(new Callable<Void>() {
				public Void call() throws Exception {
					IDKit.checkError(IDKit.getLib().IEngine_SetStringTag(user,
							tag, value));
					return null;
				}
			}, userLock.writeLock());
		}

		@Override
		protected void clearTag(final String tag) throws IDKitException {
			if (tag == null) {
				throw new NullPointerException();
			}

			handleAPICall(new Callable<Void>() {
				public Void call() throws Exception {
					IDKit.checkError(IDKit.getLib()
							.IEngine_ClearTag(user, tag));
					return null;
				}
			}, userLock.writeLock());
		}

		@Override
		protected int getTagCount() throws IDKitException {
			return handleAPICall(new Callable<Integer>() {
				public Integer call() throws Exception {

					IntByReference result = new IntByReference();

					IDKit.checkError(IDKit.getLib().IEngine_GetTagCount(user,
							result));

					return result.getValue();
				}
			}, userLock.readLock());
		}

		@Override
		protected String getTagName(final int index) throws IDKitException {
			return handleAPICall(new Callable<String>() {
				public String call() throws Exception {

					// get buffer length
					IntByReference length = new IntByReference();

					// Same two-call pattern as the getters: a null buffer returns the size for
					// this index, then the buffer is filled.
					IDKit.checkError(IDKit.getLib().IEngine_GetTagName(user,
							index, null, length));

					// get data
					byte[] name = new byte[length.getValue()];

					IDKit.checkError(IDKit.getLib().IEngine_GetTagName(user,
							index, name, length));

					// Conversion stops at the first zero byte, as in getStringValue.
					return Native.toString(name);
				}
			}, userLock.readLock());
		}
	}
}
// PMD:ON
