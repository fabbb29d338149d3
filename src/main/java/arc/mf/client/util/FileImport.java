/*
 * Imports a file tree into the server and returns how many items were consumed. FileImport runs a
 * FileSystemCompiler that hands each matched construct to a consumer. When testing, that consumer
 * is a NullConsumer. Otherwise it is a FileImportConsumer, which turns each entry into an
 * asset-create, namespace-create or service-call request and streams the file content into it.
 * Options is shared by both and carries the import settings; execute may write a newly created
 * parent id back into it. The consumer can open a named server task, post batched progress to it
 * and close it, while process keeps a local Task set that tracks bytes and skipped units.
 */
package arc.mf.client.util;

import arc.file.matching.Attributes;
import arc.file.matching.Construct;
import arc.file.matching.Consumer;
import arc.file.matching.ConsumerInput;
import arc.file.matching.ConsumerService;
import arc.file.matching.FileIterator;
import arc.file.matching.FileSystemCompiler;
import arc.file.matching.TaskProgressHandler;
import arc.file.matching.consumer.DisplayConsumer;
import arc.file.matching.consumer.NullConsumer;
import arc.mf.client.ClientTask;
import arc.mf.client.ServerClient;
import arc.mf.client.ServiceRequest;
import arc.mf.client.file.matching.AssetTransformerResolver;
import arc.streams.StreamCopy;
import arc.utils.FileUtil;
import arc.utils.Path;
import arc.utils.StringUtil;
import arc.utils.Task;
import arc.utils.UnitsOfWork;
import arc.xml.XmlDoc;
import arc.xml.XmlDoc.Element;
import arc.xml.XmlStringWriter;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class FileImport implements ClientTask<Long>, FileSystemCompiler.Listener {

	/**
	 * Copied into every new Options as its concurrency setting.
	 */
	public static final int DEFAULT_MAX_NB_CONCURRENT = 1;
	public static final String TASK_NAME = "import";

    /**
     * Mutable settings for one import; -1 in the asset or parent id means no id is set, and null
     * strings mean the setting is absent.
     */
    public static class Options {

    		private long _pid;
    		private String _parentNamespace;
    		private String _parentName;
    		private boolean _createParent;

    		private long _aid;
    		private String _namespace;
    		private String _name;
    		private boolean _autoName;
    		private String _type;
    		private String _model;
    		private boolean _collection;
    		private boolean _licence;
    		private String _description;
    		private Element _geo;
    		private Element _meta;
    		private boolean _replaceAllMeta;
    		private Element _re;
    		private Map<String,String> _variables;
    		private boolean _abortOnError;
    		private boolean _abortOnLocalError;
    		private boolean _allowIncompleteMeta;
    		private boolean _allowInvalidMeta;
    		private String _comment;
    		private List<String> _labels;
    		private boolean _analyzeContent;
    		private boolean _generateCheckSum;
    		private boolean _generateProxy;
    		private boolean _indexContent;
    		private int _maxNbConcurrent;
    		private String _taskName;
    		private boolean _countTasks;
    		private long _removeAfter;
    		private int _taskBatchSize;
    		private boolean _reportBytes;

    		public Options() {
    			// The -1 parent id makes execute create a parent collection, but only when
    			// createParent is also true.
    			_pid = -1;
    			_createParent = false;
    			_parentNamespace = null;
    			_parentName = null;
    			// Defaults: automatic naming, aborting on both remote and local errors, and
    			// content analysis, checksums, proxies and indexing are all on.
    			_autoName = true;
    			_maxNbConcurrent = DEFAULT_MAX_NB_CONCURRENT;
    			_aid = -1;
    			_namespace = null;
    			_name = null;
    			_type = null;
    			_model = null;
    			_description = null;
    			_geo = null;
    			_meta = null;
    			_replaceAllMeta = false;
    			_abortOnError = true;
    			_abortOnLocalError = true;
    			_allowIncompleteMeta = false;
    			_variables = null;
    			_collection = false;
    			_labels = null;
    			_analyzeContent = true;
    			_generateCheckSum = true;
    			_generateProxy = true;
    			_indexContent = true;
    			_taskName = TASK_NAME;
    			_countTasks = false;
    			_removeAfter = 0;
    			// With this default, completed posts a progress update to the server task once at
    			// least 100 files have accumulated.
    			_taskBatchSize = 100;
    			_reportBytes = false;  
    		}

    		/**
    		 * Only -1 means unset, so an id of 0 counts as specified.
    		 */
    		public boolean assetHasBeenSpecified() {

    			if(_aid == -1) {
    				return false;
    			}
    			return true;
    		}

    		public long assetId() {
    			return _aid;
    		}

    		public void setAssetId(long id) {
    			_aid = id;
    		}

    		public long parentId() {
    			return _pid;
    		}

    		public void setParentId(long pid) {
    			_pid = pid;
    		}

    		public void setCreateParent(boolean create) {
    			_createParent = create;
    		}

    		public boolean createParent() {
    			return _createParent;
    		}

    		public String namespace() {
    			return _namespace;
    		}

    		public void setNamespace(String namespace) {
    			_namespace = namespace;
    		}

    		/**
    		 * A set parent namespace means every asset goes into that one namespace, and consume
    		 * then passes only the file name instead of the full relative path.
    		 */
    		public boolean allAssetsInSameNamespace() {
    			if(_parentNamespace == null) {
    				return false;
    			}
    			return true;
    		}

    		public String parentNamespace() {
    			return _parentNamespace;
    		}

    		/**
    		 * The parent namespace wins when set, e.g. namespace "/a" with parent namespace "/b"
    		 * gives "/b"; otherwise the plain namespace is used, which may be null.
    		 */
    		public String namespaceToCreateAssets() {
    			if(_parentNamespace == null) {
    				return _namespace;
    			}
    			return _parentNamespace;
    		}

    		public void setParentNamespace(String namespace) {
    			_parentNamespace = namespace;
    		}

    		public String parentName() {
    			return _parentName;
    		}

    		public void setParentName(String name) {
    			_parentName = name;
    		}

    		public String name() {
    			return _name;
    		}

    		public void setName(String name) {
    			_name = name;
    		}

    		public boolean autoName() {
    			return _autoName;
    		}

    		public void setAutoName(boolean auto) {
    			_autoName = auto;
    		}

    		public void setTaskName(String taskName) {

    			_taskName = taskName;
    		}

    		public String taskName() {
    			return _taskName;
    		}

    		public void setRemoveAfter(long removeAfter) {
    			_removeAfter = removeAfter;
    		}

    		public long removeAfter() {
    			return _removeAfter;
    		}

    		public void setCountTasks(boolean countTasks) {
    			_countTasks = countTasks;
    		}

    		public boolean countTasks() {
    			return _countTasks;
    		}

    		public int taskBatchSize() {
    			return _taskBatchSize;
    		}

    		public void setTaskBatchSize(int size) {
    			_taskBatchSize = size;
    		}

    		public String type() {
    			return _type;
    		}

    		public void setType(String type) {
    			_type = type;
    		}

    		public String model() {
    			return _model;
    		}

    		public void setModel(String model) {
    			_model = model;
    		}

    		public String description() {
    			return _description;
    		}

    		public void setDescription(String description) {

    			_description = description;
    		}

    		public boolean collection() {
    			return _collection;
    		}

    		public void setCollection(boolean collection) {
    			_collection = collection;
    		}

    		public boolean licence() {
    			return _licence;
    		}

    		public void setLicence(boolean licence) {
    			_licence = licence;
    		}

    		public Element geoShape() {
    			return _geo;
    		}

    		public void setGeoShape(Element gs) {
    			_geo = gs;
    		}

    		public Element metadata() {
    			return _meta;
    		}

    		public boolean replaceAllMeta() {
    			return _replaceAllMeta;
    		}

    		public void setMetadata(Element meta, boolean replaceAll) {
    			_meta = meta;
    			_replaceAllMeta = replaceAll;
    		}

    		public Element related() {
    			return _re;
    		}

    		public void setRelated(Element related) {
    			_re = related;
    		}

    		public boolean abortOnError() {
    			return _abortOnError;
    		}

    		public void setAbortOnError(boolean abort) {
    			_abortOnError = abort;
    		}

    		public boolean abortOnLocalError() {
    			return _abortOnLocalError;
    		}

    		public void setAbortOnLocalError(boolean abort) {
    			_abortOnLocalError = abort;
    		}

    		public boolean allowIncompleteMeta() {
    			return _allowIncompleteMeta;
    		}

    		public void setAllowIncompleteMeta(boolean allow) {
    			_allowIncompleteMeta = allow;
    		}

    		public boolean allowInvalidMeta() {
    			return _allowInvalidMeta;
    		}

    		public void setAllowInvalidMeta(boolean allow) {
    			_allowInvalidMeta = allow;
    		}

    		public String comment() {
    			return _comment;
    		}

    		public void setComment(String comment) {
    			_comment = comment;
    		}

    		public List<String> labels() {
    			return _labels;
    		}

    		public void setLabels(List<String> labels) {
    			_labels = labels;
    		}

    		public boolean analyzeContent() {
    			return _analyzeContent;
    		}

    		public void setAnalyzeContent(boolean value) {
    			_analyzeContent = value;
    		}

    		public boolean generateCheckSum() {
    			return _generateCheckSum;
    		}

    		public void setGenerateCheckSum(boolean value) {
    			_generateCheckSum = value;
    		}

    		public boolean generateProxy() {
    			return _generateProxy;
    		}

    		public void setGenerateProxy(boolean value) {
    			_generateProxy = value;
    		}

    		public boolean indexContent() {
    			return _indexContent;
    		}

    		public void setIndexContent(boolean value) {
    			_indexContent = value;
    		}

    		public void setVariableValue(String variable, String value) {
    			// The map is created lazily, so variableValue returns null for every variable
    			// until one is set.
    			if(_variables == null) {
    				_variables = new HashMap<String,String>();
    			}
    			_variables.put(variable, value);
    		}

    		public void setVariables(Map<String,String> vars) {
    			_variables = vars;
    		}

    		public String variableValue(String variable) {
    			if(_variables == null) {
    				return null;
    			}
    			return _variables.get(variable);
    		}

    		/**
    		 * Metadata is deep-copied and the variables map is copied into a new HashMap, but the
    		 * labels list and geo element are shared with the original. Parent namespace and name,
    		 * createParent, autoName, collection, licence, related, task name, countTasks,
    		 * removeAfter, taskBatchSize and reportBytes are not carried over and take the
    		 * constructor defaults.
    		 */
    		public Options duplicate() {

    			Options op = new Options();
    			op.setAssetId(_aid);
    			op.setParentId(_pid);
    			op.setNamespace(_namespace);
    			op.setName(_name);
    			op.setType(_type);
    			op.setModel(_model);
    			op.setDescription(_description);
    			op.setGeoShape(_geo);
    			op.setMetadata(_meta==null ? null : _meta.copy(), _replaceAllMeta);
    			op.setAbortOnError(_abortOnError);
    			op.setAbortOnLocalError(_abortOnLocalError);
    			op.setAllowIncompleteMeta(_allowIncompleteMeta);
    			op.setAllowInvalidMeta(_allowInvalidMeta);
    			op.setComment(_comment);
    			op.setLabels(_labels);
    			op.setAnalyzeContent(_analyzeContent);
    			op.setGenerateCheckSum(_generateCheckSum);
    			op.setGenerateProxy(_generateProxy);
    			op.setIndexContent(_indexContent);
    			if(_variables != null){
    				op.setVariables(new HashMap<String,String>(_variables));
    			}

    				return op;
    		}
    		
    		public void setReportBytes(boolean reportBytes) {
    			_reportBytes = reportBytes;
    		}
    		
    		public boolean reportBytes() {
    			return _reportBytes;
    		}
    }

    /**
     * Sends one server request per consumed entry and keeps the in-flight requests so terminate
     * can abort them. It also reports progress both to the local Task and, when a named task
     * exists, to the server. Every method is synchronized except consume, so several requests can
     * run while the shared list stays guarded.
     */
    private static class FileImportConsumer implements Consumer, TaskProgressHandler {
    	
    	public static final String BYTES_UOW_NAME = "bytes";
    	public static final String SKIPPED_UOW_NAME = "skipped";

        private ServerClient.Connection _cxn;
        private Options _ops;
        /**
         * Requests currently executing; filled and emptied by add and remove around each execute.
         */
        private LinkedList<ServiceRequest> _srs; 
        private boolean _terminated;
        /**
         * -1 means the entries were not counted, so begin omits the total from the server task.
         */
        private long _totalTaskCount;
        private long _currentBatchCount;
        private long _currentBatchSkippedCount;
        /**
         * -1 means no server task was opened; end and the server part of completed are then
         * skipped.
         */
        private long _taskId;
        private long _totalTaskBytes;
        private long _totalBytesTransmitted;
        /**
         * Bytes already sent to the server task; subtracting it from the transmitted total gives
         * the delta for the next update.
         */
        private long _totalBytesReported;
        private long _lastUpdate;
        private long _totalReportedTaskBytes;
        private long _totalReportedTaskSkipped;

        public FileImportConsumer(ServerClient.Connection cxn, Options ops) throws Throwable {

		_srs = new LinkedList<ServiceRequest>();
		_totalTaskCount = -1;
		_currentBatchCount = 0;
		_currentBatchSkippedCount = 0;
		_taskId = -1;
		_totalTaskBytes = 0;
		_totalBytesTransmitted = 0;
		_totalBytesReported = 0;
		_lastUpdate = 0;
		_totalReportedTaskBytes = 0;
		_totalReportedTaskSkipped = 0;

		_cxn = cxn;
		_ops = ops;
	}

        @Override
        public synchronized void terminate()  {
            // The flag is set before aborting, so add rejects any request that arrives later;
            // abort failures are swallowed so every remaining request still gets aborted.
            _terminated = true;
            for (ServiceRequest sr : _srs) {
            	try {
            		sr.abort();
            	} catch (Throwable e) {
            	}
            }
        }

        private synchronized void add(ServiceRequest sr) throws Throwable {
            // Throwing here stops consume before the request executes, and consume's finally still
            // closes it.
            if (_terminated) {
                throw new Exception("Consumption has been terminated");
            }
            _srs.add(sr);
        }

        private synchronized void remove(ServiceRequest sr) {
            _srs.remove(sr);
        }

        public synchronized void begin(File root) throws Throwable {
        	
        	// If requested, count the entries to import (and their total bytes when
        	// reporting bytes) so the server task knows the total amount of work.
        	if(_ops.countTasks()) {
        		// The total comes from the visit result; the visitor only adds file lengths, and
        		// only when bytes are reported.
        		_totalTaskCount = FileUtil.visit(root, new FileUtil.Visitor() {

        			@Override
        			public boolean visit(File file) throws Throwable {
					if (_ops.reportBytes()) {
						if (file.isFile()) {
							_totalTaskBytes += file.length();
    						}
    					}
        				return false;
        			}
        		});
        	} else {
        		_totalTaskCount = -1;
        	}
	        // A server task is opened only when a task name is set, which by default is "import".
	        // It gets the total only when counted, the byte total when reporting bytes, and a
	        // skipped counter that starts at 0. The returned "task" id is kept for later updates.
	        if(_ops.taskName() != null) {
	        	XmlStringWriter w = new XmlStringWriter();
	        	w.add("name", _ops.taskName());
	        	if(_totalTaskCount != -1){
	        		w.add("nb", _totalTaskCount);
	        	}
			if (_ops.reportBytes()) {
				w.add("units-of-work", new String[] { "nb", Long.toString(_totalTaskBytes) }, BYTES_UOW_NAME);
			}
			w.add("units-of-work", new String[] { "nb", Long.toString(0) }, SKIPPED_UOW_NAME);
	        	w.add("remove-after", _ops.removeAfter());
	        	
	        	ServiceRequest sr = new ServiceRequest(_cxn, "server.task.named.begin", w.document(), 0);
	        	try {
	        		XmlDoc.Element result = sr.execute();
	        		_taskId = result.longValue("task");
	        	} finally {
	        		sr.close();
	        	}
	        }
        }

        /**
         * Flushes what completed has not yet posted: the leftover file batch, unreported bytes and
         * skipped items. Unlike in completed, a failure here propagates to the caller.
         */
        public synchronized void end() throws Throwable {
        	if(_taskId != -1) {
        		XmlStringWriter w = new XmlStringWriter();
        		w.add("id", _taskId);
        		w.add("nb", _currentBatchCount);
			if (_ops.reportBytes()) {
				w.add("units-of-work",
						new String[] { "nb",
								Long.toString(_totalBytesTransmitted - _totalBytesReported) },
						BYTES_UOW_NAME);
			}
        		if(_currentBatchSkippedCount > 0) {
				w.add("units-of-work", new String[] { "nb", Long.toString(_currentBatchSkippedCount) },
						SKIPPED_UOW_NAME);
        		}
        		
        		ServiceRequest sr = new ServiceRequest(_cxn, "server.task.named.end", w.document(), 0);
        		try {
        			sr.execute();
        		} finally {
        			sr.close();
        		}
        	}
        }

	/**
	 * The local Task gets the file count as passed, but bytes and skipped as running totals, e.g.
	 * byte calls of 100 then 50 report 100 and then 150.
	 */
	public synchronized void completed(long files, long skipped, long bytes) throws Throwable {

		// Always report progress to the local task.
		if (files > 0) {
			Task.completed(files);
		}
		if (bytes > 0) {
			_totalReportedTaskBytes += bytes;
			Task.completed(BYTES_UOW_NAME, _totalReportedTaskBytes);
		}
		if (skipped > 0) {
			_totalReportedTaskSkipped += skipped;
			Task.completed(SKIPPED_UOW_NAME, _totalReportedTaskSkipped);
		}

		// Only report progress to the server task system if we are indeed creating a
		// task.
		if (_taskId != -1) {
			// Files and skipped items build up per batch. For example, with a batch size of 100,
			// calls with 60 and then 50 files post nb 110 on the second call and reset both
			// counters. Skipped items are only sent together with a file batch or from end.
			_currentBatchCount += files;
			_currentBatchSkippedCount += skipped;
			if (files > 0) {
				if (_currentBatchCount >= _ops.taskBatchSize()) {
					XmlStringWriter w = new XmlStringWriter();
					w.add("id", _taskId);
					w.add("nb", _currentBatchCount);
					if (_currentBatchSkippedCount > 0) {
						w.add("units-of-work",
								new String[] { "nb", Long.toString(_currentBatchSkippedCount) }, SKIPPED_UOW_NAME);
					}
					ServiceRequest sr = new ServiceRequest(_cxn, "server.task.named.complete", w.document(), 0);
					try {
						sr.execute();
					} catch (Throwable e) {
						// Progress reporting failures are ignored.
					} finally {
						sr.close();
					}
					_currentBatchCount = 0;
					_currentBatchSkippedCount = 0;
				}
			} else if (_ops.reportBytes() && bytes > 0) {
				_totalBytesTransmitted += bytes;
				long now = Calendar.getInstance().getTimeInMillis();
				if (now - _lastUpdate > 1000) {
					XmlStringWriter w = new XmlStringWriter();
					w.add("id", _taskId);
					w.add("units-of-work",
							new String[] { "nb",
									Long.toString(_totalBytesTransmitted - _totalBytesReported) },
        					BYTES_UOW_NAME);
					ServiceRequest sr = new ServiceRequest(_cxn, "server.task.named.complete", w.document(), 0);
					try {
						sr.execute();
					} catch (Throwable e) {
						// Progress reporting failures are ignored.
					} finally {
						sr.close();
					}
					_lastUpdate = Calendar.getInstance().getTimeInMillis();
					_totalBytesReported = _totalBytesTransmitted;
				}
			}
		}
	}

        /**
         * Returns false when no request is built or an empty directory is not imported, and true
         * after the request has executed.
         */
        public boolean consume(Construct c, String path, Attributes attributes, ConsumerInput in) throws Throwable {

	    boolean addInput = true;
            ConsumerService svc = c.service();
            ServiceRequest sr;
            if (svc == null) {
                // Determine if an asset should be created
                if(c.archive() || attributes.length() >= 0) {
                    // Create an asset. When all assets go into the same
                    // namespace, only the file name is used as the path.
                    String cpath = _ops.allAssetsInSameNamespace() ?
                                          Path.name(path, "/") : path;
                    sr = AssetImportServiceRequest.create(_cxn, c, _ops, cpath, attributes);
		    // No content stream is attached when the file goes in by reference or its content is
		    // not consumed.
		    if (c.fileAsReference() || !c.consumeContent()) {
                        addInput = false;
                    }
                } else {
                    // A directory
                    if(!c.importEmptyDirectories()){
                        // dont import empty directories to asset store
                        return false;
                    }
                    // Create a namespace for the directory
                    sr = AssetNamespaceCreateServiceRequest.create(_cxn, _ops, path);
                    addInput = false;
                }
            } else {
                // Must call a service
                sr = ServiceCallRequest.create(_cxn, c, _ops, svc, path, attributes);
            }
            if (sr == null) {
                return false;
            }
            try {
                if (addInput) {
		    // add content from input stream
                    sr.add(new ServerClient.GeneratedInput(attributes.encapsulationMimeType(), null, null, attributes.length(), null) {
                            @Override
                            protected void copyTo(OutputStream os, StreamCopy.AbortCheck ac) throws Throwable {
                                in.copyTo(os, ac);
                            }
                        });
                }
                // The request is registered before execute so terminate can abort it, and removed
                // in the finally even on failure; the outer finally closes it in every case,
                // including when add refuses it.
                add(sr);
                try {
                    sr.execute();
                    // Source files are moved only after execute has returned without throwing.
                    if(c.shouldMoveFile()){
                        c.moveFiles(in.sourceRoot(), in.sourceFiles());
                    }
                } finally {
                    remove(sr);
                }
            } finally {
                sr.close();
            }
            return true;
        }
    }

	private FileSystemCompiler _fsc;
	/**
	 * Set by execute; terminate calls it, so execute has to have run before terminate.
	 */
	private Consumer _c;
	private Options _ops;
	private FileIterator _fit;
	private boolean _testing;
	private boolean _verbose;
	private PrintStream _os;
	/**
	 * These counters are increased only by the skipped and ignored listener callbacks below.
	 */
	private long _nbIgnored;
	private long _nbSkipped;

	public FileImport(FileSystemCompiler fsc, Options ops) {

		this(fsc, ops, null);
	}

	/**
	 * A null iterator makes process use the compiler's own traversal instead of the given
	 * FileIterator.
	 */
	public FileImport(FileSystemCompiler fsc, Options ops, FileIterator fit) {

		_fsc = fsc;
		_ops = ops;
		_fit = fit;
		_testing = false;
		_verbose = false;
		_os = null;
		_nbIgnored = 0;
		_nbSkipped = 0;
	}

	public boolean testing() {
		return _testing;
	}

	public void setTesting(boolean testing) {
		_testing = testing;
	}

	public boolean verbose() {
		return _verbose;
	}

	public void setVerbose(boolean verbose, PrintStream os) {
		_verbose = verbose;
		_os = os;
	}

	/**
	 *
	 * @return Total number of consumed items
	 */
	public long executeTest(PrintStream os) throws Throwable {

		_fsc.process(new DisplayConsumer(os));
		return _fsc.totalConsumed();
	}

    @Override
    public Long execute(ServerClient.Connection cxn) throws Throwable {

        boolean pcreated = false;
        NullConsumer nc = null;
    	TaskProgressHandler ph = null;

        Consumer c;
        if (testing()) {
            nc = new NullConsumer();
            c = nc;
        } else {
            c = new FileImportConsumer(cxn, _ops);
            ph = (TaskProgressHandler)c;
        }
        if (verbose()) {
            c = new DisplayConsumer(_os, c);
        }
        
        _fsc.setTransformerResolver(new AssetTransformerResolver(cxn));
    	_fsc.setProgressHandler(ph);
        _c = c;
        // Create parent asset if necessary
        if (_ops.parentId() == -1 && _ops.createParent()) {
            XmlStringWriter w = new XmlStringWriter();
            String ns = _ops.namespace() == null ? "/" : _ops.namespace();
            String parentAssetNs = _ops.parentNamespace();
            if(StringUtil.isEmptyOrNull(parentAssetNs)){
                parentAssetNs = ns;
            }
            w.add("collection", true);
            w.add("namespace", new String[]{"create", "false"}, parentAssetNs);
            if (!StringUtil.isEmptyOrNull(_ops.parentName())) {
                w.add("name", _ops.parentName());
            }
            ServiceRequest sr = new ServiceRequest(cxn, "asset.create", w.document(), 0);
            try {
                Element result = sr.execute();
                _ops.setParentId(result.longValue("id"));
                pcreated = true;
            } finally {
                sr.close();
            }
        }
		process(_fsc, c, _ops, _fit);
		// Totals are read only after this wait, since consumption may still be running when
		// process returns.
		waitUntilAllConsumed();
        if (nc != null) {
            return nc.total();
        }
        long nb = _fsc.totalConsumed();
        // check for empty parent
        if (nb == 0 && pcreated) {
            XmlStringWriter w = new XmlStringWriter();
            w.add("id", _ops.parentId());
            ServiceRequest sr = new ServiceRequest(cxn, "asset.destroy", w.document(), 0);
            try {
                sr.execute();
            } finally {
                sr.close();
            }
        }
        return _fsc.totalConsumed();
    }

    /**
     * Opens a local task set with a bytes unit of unknown total (-1) and a skipped unit starting
     * at 0, runs the compiler with the abort settings, and always ends the set.
     */
    protected void process(FileSystemCompiler fsc,
                                 Consumer c,
                                 Options ops,
                                 FileIterator fit) throws Throwable {
		
		// Set up a task for this import that reports bytes and skipped items.
		List<UnitsOfWork> uows = new ArrayList<UnitsOfWork>();
		uows.add(new UnitsOfWork(FileImportConsumer.BYTES_UOW_NAME, -1));
		uows.add(new UnitsOfWork(FileImportConsumer.SKIPPED_UOW_NAME, 0));
		Task.beginSetOf(null, -1, uows);
		try {
			if (fit == null) {
				fsc.process(c, ops.abortOnLocalError(), ops.abortOnError());
			} else {
				fsc.process(fit, c, ops.abortOnLocalError(), ops.abortOnError());
			}
		} finally {
			Task.endSet();
		}
	}

    private void waitUntilAllConsumed() throws Throwable {

        _fsc.waitUntilAllConsumed();
    }

    /**
     * Stops the compiler first and then aborts the consumer's requests before waiting; failures
     * from the wait are ignored so terminate does not throw.
     */
    public void terminate() {
        _fsc.terminate();
        _c.terminate();
        try {
            _fsc.waitUntilAllConsumed();
        } catch (Throwable e) {
            // ignore
        }
    }

    public void analyzing(Construct c, String path, long nbBytes) {
    }

    public void waiting(Construct c, String path, long nbBytes) {
    }

    public void consuming(Construct c, String path, long nbBytes) {
    }

    /**
     * Of the listener callbacks, only skipped and ignored keep state; the others do nothing.
     */
    public void skipped(Construct c, String path, long nbBytes) {
    	_nbSkipped++;
    }

    public long skippedCount() {
        return _nbSkipped;
    }

    public void transmitting(long nbBytes) {

    }

    public void ignored(Construct c, String path) {
    	_nbIgnored++;
    }

    public long ignoredCount() {
        return _nbIgnored;
    }

    public void consumed(Construct c, String path, long nbBytes) {
    }

    public void retryWait(Construct c, String path, Throwable t) {
    }

    public void retry(Construct c, String path) {
    }
}
