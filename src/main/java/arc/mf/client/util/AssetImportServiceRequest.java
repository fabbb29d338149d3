package arc.mf.client.util;

import arc.exception.TransientFailure;
import arc.file.matching.Attributes;
import arc.file.matching.Construct;
import arc.file.matching.ConstructMetadata;
import arc.mf.client.ServerClient;
import arc.mf.client.ServiceRequest;
import arc.utils.CheckSumGenerator;
import arc.utils.FileUtil;
import arc.utils.Path;
import arc.utils.StringUtil;
import arc.xml.XmlDoc;
import arc.xml.XmlStringWriter;

import java.net.ConnectException;
import java.util.List;

public class AssetImportServiceRequest {

	/**
	 * When the asset exists but has no checksum, length and checksum stay 0.
	 */
	private static class CheckSumAndLength {
		private boolean _exists;
		private long _length;
		private long _checkSum;

		public CheckSumAndLength(boolean exists) {
			_exists = exists;
		}

		public CheckSumAndLength(long checkSum, long length) {
			_exists = true;
			_checkSum = checkSum;
			_length = length;
		}

		public boolean exists() {
			return _exists;
		}

		public long checkSum() {
			return _checkSum;
		}

		public long length() {
			return _length;
		}
	}

	public static ServiceRequest create(ServerClient.Connection cxn,
			Construct c, FileImport.Options ops, String path, Attributes attributes)
					throws Throwable {

		// The existence and checksum lookup uses this name, but it runs with the options as passed
		// in, before construct metadata or a name from the attributes is merged into them.
		String assetName = StringUtil.hasValue(attributes.assetName()) ? attributes.assetName() : path;

		// Find out if it exists and if it has same checksum
		CheckSumAndLength cal = checkSumAndLength(cxn, assetName, ops);
		// A null return means the asset already matches the file, so no request is issued.
		if (!needToImport(assetName, attributes, cal)) {
			return null;
		} else {
			ops = addInConstructMetadata(c, attributes, ops);
			// A null lookup result means the server reported neither a checksum nor existence, so
			// the asset is created.
			boolean create = (cal == null) || !cal.exists() ? true : false;
			boolean fileAsReference = c.fileAsReference();
			boolean consumeContent = c.consumeContent();
			return createServiceRequest(cxn, ops, path, create, fileAsReference, consumeContent, attributes);
		}
	}

	private static FileImport.Options addInConstructMetadata(Construct c, Attributes attrs, FileImport.Options ops)
			throws Throwable {

		ConstructMetadata cm = c.metadata();
		if (cm == null) {
			return ops;
		}
		if (attrs == null) {
			return ops;
		}
		// If none of these are present, ops is returned as given, and it may be null.
		if (attrs.hasMetadata() || attrs.geoShape() != null || attrs.assetName() != null) {
			if (ops == null) {
				ops = new FileImport.Options();
			} else {
				// Have to work on duplicate to avoid changing the
				// per-file options.
				ops = ops.duplicate();
			}

			if (attrs.geoShape() != null) {
				ops.setGeoShape(attrs.geoShape());
			}

			if (attrs.assetName() != null) {
				ops.setName(attrs.assetName());
			}

			if (cm.mergeMetadata()) {
				if (attrs.hasMetadata()) {

					// Get at this metadata
					XmlDoc.Element importTemplateMeta = ops.metadata();

					// Create the importer options metadata to update
					XmlDoc.Element me = new XmlDoc.Element("meta");
					// importTemplateMeta must be read before this call, because from here on
					// ops.metadata() returns the new empty "meta" element that is built up below.
					ops.setMetadata(me, ops.replaceAllMeta());

					// Import the attributes for the asset
					for (XmlDoc.Element constructDocument : attrs.metadata()) {

						// Control actions: 1 merges conditionally, 2 is appended after the
						// template merge, and 3 replaces every element of the same name. Any other
						// value is dropped when an element of that name already exists.
						int controlAction = constructDocument.getMergeControlAction();

						// Elements with control action 2 are deferred and
						// appended at the end. Otherwise potential to add
						// this one into the options
						if (controlAction != 2) {

							// Check if we already have an element with this name
							XmlDoc.Element e = me.element(constructDocument.name());
							if (e == null) {
								// No element of this name exists. So just add
								// this element constructDocument to the metadata document me
								me.add(constructDocument);
							} else {

								// If the action is to add conditionally
								if (controlAction == 1) {

									// Only add the import option elements from the
									// constructDocument element  - if anything has changed
									e.mergeWithConditions(constructDocument);

									// If the action is to replace
								} else if (controlAction == 3) {

									// Find the elements with this name and get rid of them
									List<XmlDoc.Element> es = me.elements(constructDocument.name());
									if (es != null) {
										for (XmlDoc.Element esl : es) {
											me.remove(esl);
										}
									}

									// Now add the attribute
									me.add(constructDocument);
								}
							}
						}
					}

					// Now merge in the importer template metadata
					if ((importTemplateMeta != null) && (importTemplateMeta.elements() != null)) {
						// Template elements are merged after the construct documents, so a
						// template element whose name is already present only lands if its own
						// control action is 1, 2 or 3.
						for (XmlDoc.Element importDocument : importTemplateMeta.elements()) {

							// Is the import metadata in the importer options ? (subject to the control action)
							XmlDoc.Element e = me.element(importDocument.name());
							if (e == null) {
								// No element of this name exists. So just add
								// this element importDocument to the metadata document me
								me.add(importDocument);
							} else {

								// If the action is to add conditionally
								int controlAction = importDocument.getMergeControlAction();
								if (controlAction == 1) {

									// Only add the import option elements from the
									// importDocument element  - if anything has changed
									e.mergeWithConditions(importDocument);

									// Control action 2: add alongside the existing element
								} else if (controlAction == 2) {

									// This won't work on Documents because can't add twice. For them we want to modify check
									// above to ask if the element count for a given element key is different in the asset and
									// import documents. Then always add it in for those.
									me.add(importDocument);

								} else if (controlAction == 3) {
									// Find the elements with this name and get rid of them
									List<XmlDoc.Element> es = me.elements(importDocument.name());
									if (es != null) {
										for (XmlDoc.Element esl : es) {
											me.remove(esl);
										}
									}

									// Now add the attribute
									me.add(importDocument);
								}
							}
						}
					}

					// Finally append the deferred (control action 2) elements in the file metadata
					for (XmlDoc.Element constructDocument : attrs.metadata()) {
						int controlAction = constructDocument.getMergeControlAction();
						if (controlAction == 2) {
							me.add(constructDocument);
						}
					}
				}
			} else {
				// Just add the attrs document metadata to the importer options document metadata
				if (attrs.hasMetadata()) {
					XmlDoc.Element me = ops.metadata();
					if (me == null) {
						me = new XmlDoc.Element("meta");
						ops.setMetadata(me, ops.replaceAllMeta());
					}
					me.addAll(attrs.metadata());
				}
			}
		}

		// Remove the merge control conditions or they will be sent to 
		// the service as un-recognized attributes
		if ((ops != null) && (ops.metadata() != null)) {
			// This also runs when merging is off or nothing was merged, so the conditions never
			// reach the service.
			ops.metadata().removeMergeControlConditions();
		}		
		return ops;
	}

	private static CheckSumAndLength checkSumAndLength(
			ServerClient.Connection cxn, String path, FileImport.Options ops)
					throws Throwable {
		path = FileUtil.convertToUnixPath(path);
		// ops must be non-null here; createServiceRequest also dereferences it unconditionally.
		String ns = ops.namespaceToCreateAssets();
		if (ops.allAssetsInSameNamespace())
			path = Path.name(path, "/");
		String apath = Path.combine(ns, path, "/");
		String name = ops.name();
		if (name != null) {
			Path.Components pc = Path.components(apath, '/', true);
			// With an explicit name, the final path component is replaced by that name, in the
			// same parent namespace.
			apath = Path.combine(pc.parent, name, "/");
		}
		XmlStringWriter w = new XmlStringWriter();
		w.add("id", "path=" + apath);
		try {
			XmlDoc.Element re = cxn.execute("asset.check.sum.get",
					w.document());
			String cs = re.value("csum");
			if (cs == null) {
				if (re.booleanValue("exists", false))
					return new CheckSumAndLength(true);
				return null;
			}
			// The checksum arrives as hex, for example "ff" becomes 255.
			long csum = Long.parseLong(cs, 16);
			long length = re.longValue("csum/@length");
			return new CheckSumAndLength(csum, length);
		} catch (ConnectException t) {
			// Only connection failures are turned into TransientFailure; other errors propagate
			// unchanged.
			throw new TransientFailure(t);
		}
	}

	private static boolean needToImport(String path, Attributes attributes,
			CheckSumAndLength cal) throws Throwable {
		if (cal == null || !cal.exists())
			return true;
		// A length mismatch forces import without computing a checksum.
		if (cal.length() != attributes.length()) {
			return true;
		}
		CheckSumGenerator csum = attributes.checkSum();
		// Without a local checksum the match cannot be confirmed, so the file is imported again.
		if (csum == null) {
			return true;
		}
		// Only the first cal.length() bytes are hashed, and the lengths were already checked to be
		// equal.
		long cs = csum.compute(cal.length());
		if (cs != cal.checkSum()) {
			return true;
		}
		return false;
	}

	private static String dataStore(ServerClient.Connection cxn,
			FileImport.Options ops) throws Throwable {

		// The store is looked up for ops.namespace(), not namespaceToCreateAssets(), falling back
		// to "/".
		String ns = ops != null && ops.namespace() != null
				? ops.namespace() : "/";
		XmlStringWriter w = new XmlStringWriter();
		w.add("namespace", ns);
		try {
			XmlDoc.Element re = cxn.execute("asset.namespace.store.name",
					w.document());
			return re.value("store");
		} catch (ConnectException ce) {
			throw new TransientFailure(ce);
		}
	}

	private static ServiceRequest createServiceRequest(
			ServerClient.Connection cxn, FileImport.Options ops, String path,
			boolean create, boolean fileAsReference, boolean consumeContent, Attributes attrs) throws Throwable {

		String ns = ops.namespaceToCreateAssets();
		String name = ops.name();
		path = FileUtil.convertToUnixPath(path);
		if (ops.allAssetsInSameNamespace()) {
			path = Path.name(path, "/");
		}
		String apath;
		// On create the path comes from the file and the name is sent separately. On update the
		// name, if set, selects the asset in the file's namespace, as in checkSumAndLength.
		if (create || name == null) {
			apath = Path.combine(ns, path, "/");
		} else {
			apath = Path.combine(Path.components(Path.combine(ns, path, "/"), '/', true).parent, name, "/");
		}
		String ext = FileUtil.extension(path);
		// An explicit asset id always turns this into an update by id, even if the lookup found
		// nothing.
		if (ops.assetHasBeenSpecified()) {
			create = false;
		}

		// Content is streamed only when it is consumed and not referenced; a reference sends a
		// file URL instead.
		int numInputs = !fileAsReference && consumeContent ? 1 : 0;
		String dsname = dataStore(cxn, ops);
		if (create) {
			Path.Components pc = Path.components(apath, '/', true);
			XmlStringWriter w = new XmlStringWriter();
			if (pc.parent != null) {
				w.add("namespace", new String[] { "create", "true" }, pc.parent);
			}
			// With auto-naming, the last path component becomes the asset name.
			if ((name == null) && ops.autoName()) {
				name = pc.child;
			}
			if (name != null) {
				w.add("name", name);
			}
			if (dsname != null) {
				w.add("store", dsname);
			}
			if (ops != null) {
				if (ops.type() != null) {
					w.add("type", ops.type());
				}
				if (ops.model() != null) {
					w.add("model", ops.model());
				}
				if (ops.parentId() > 0) {
					w.add("pid", ops.parentId());
				}
				if (ops.description() != null) {
					w.add("description", ops.description());
				}
				if (ops.collection()) {
					w.add("collection", true);
				}
				if (ops.licence()) {
					w.add("licence", true);
				}
				if (!ops.generateProxy()) {
					w.add("pgen", false);
				}
				if (!ops.generateCheckSum()) {
					w.add("gen-csum", false);
				}
				// On create analyze is always sent; on update it is sent only when false.
				w.add("analyze", ops.analyzeContent());
				// When content indexing is off, only metadata is indexed.
				if (!ops.indexContent()) {
					w.add("index", "meta");
				}
				if (ops.geoShape() != null) {
					w.add(ops.geoShape());
				}
				if (ops.metadata() != null) {
					// On create these flags are sent only with metadata; on update they are sent
					// regardless.
					if (ops.allowIncompleteMeta()) {
						w.add("allow-incomplete-meta", "true");
					}
					if (ops.allowInvalidMeta()) {
						w.add("allow-invalid-meta", "true");
					}
					w.add(ops.metadata());
				}
				if (ops.related() != null) {
					w.add(ops.related());
				}
			}

			// Logical type
			if (attrs.logicalMimeType() != null) {
				// The logical MIME type serves as the asset type only when no type is configured.
				if (ops.type() == null) {
					w.add("type", attrs.logicalMimeType());
				}
				w.add("lctype", attrs.logicalMimeType());
			}
			// Content attributes are sent on create only when content is consumed; the update path
			// sends ctype and cext unconditionally.
			if (consumeContent) {

				if (attrs.encapsulationMimeType() != null) {
					w.add("ctype", attrs.encapsulationMimeType());
				}
				if (ext != null) {
					w.add("cext", ext);
				}
				if (attrs.acquisitionStartTime() != null) {
					w.add("castime", attrs.acquisitionStartTime());
				}
				if (attrs.acquisitionEndTime() != null) {
					w.add("caetime", attrs.acquisitionEndTime());
				}
				if (attrs.archiveAttributes() != null) {
					attrs.archiveAttributes().writeArgs(w);
				}
			}

			if (fileAsReference) {
				w.add("url", new String[] { "by", "reference" },
						String.format("file:%s", attrs.sourceFilePath()));
			}
			return new ServiceRequest(cxn, "asset.create", w.document(),
					numInputs);
		} else {
			XmlStringWriter w = new XmlStringWriter();
			if ((ops != null) && ops.assetHasBeenSpecified()) {
				w.add("id", ops.assetId());
			} else {
				w.add("id", "path=" + apath);
			}
			if (ops != null) {
				if (ops.type() != null) {
					w.add("type", ops.type());
				}
				if (ops.description() != null) {
					w.add("description", ops.description());
				}
				if (!ops.generateProxy()) {
					w.add("pgen", false);
				}
				if (!ops.generateCheckSum()) {
					w.add("gen-csum", false);
				}
				if (!ops.analyzeContent()) {
					w.add("analyze", false);
				}
				if (ops.geoShape() != null) {
					w.add(ops.geoShape());
				}
				if (ops.metadata() != null) {
					// replace-all-meta is sent on update only.
					if (ops.replaceAllMeta()) {
						w.add("replace-all-meta", true);
					}
					w.add(ops.metadata());
				}
				if (ops.allowIncompleteMeta()) {
					w.add("allow-incomplete-meta", "true");
				}
				if (ops.allowInvalidMeta()) {
					w.add("allow-invalid-meta", "true");
				}
			}
			// MIME type
			if (attrs.logicalMimeType() != null) {
				w.add("lctype", attrs.logicalMimeType());
			}
			if (attrs.encapsulationMimeType() != null) {
				w.add("ctype", attrs.encapsulationMimeType());
			}
			if (dsname != null) {
				w.add("store", dsname);
			}
			if (ext != null) {
				w.add("cext", ext);
			}
			if (ops.comment() != null) {
				w.add("comment", ops.comment());
			}
			if (attrs.archiveAttributes() != null) {
				attrs.archiveAttributes().writeArgs(w);
			}
			if (fileAsReference) {
				w.add("url", new String[] { "by", "reference" },
						String.format("file:%s", attrs.sourceFilePath()));
			}

			return new ServiceRequest(cxn, "asset.set", w.document(), numInputs);
		}
	}
}
