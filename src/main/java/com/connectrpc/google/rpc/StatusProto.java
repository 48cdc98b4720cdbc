/*
 * Builds, once at class load, the protobuf file descriptor for a Status message with code, message
 * and details fields, and exposes it through getDescriptor. The first static block checks the
 * protobuf runtime version before any descriptor is built. The second block parses the embedded
 * descriptor data against the Any descriptor it depends on, takes its first message type and
 * builds a reflection accessor table for that message.
 */
package com.connectrpc.google.rpc;

import com.google.protobuf.AnyProto;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.RuntimeVersion;

public final class StatusProto {
  private StatusProto() {}

  static {
    // Class initialization fails here if the protobuf runtime is incompatible with the stated
    // version, so a mismatch shows up at load time rather than during later use.
    RuntimeVersion.validateProtobufGencodeVersion(
      RuntimeVersion.RuntimeDomain.PUBLIC,
      /* major= */ 4,
      /* minor= */ 26,
      /* patch= */ 1,
      /* suffix= */ "",
      StatusProto.class.getName());
  }
  public static void registerAllExtensions(ExtensionRegistry registry) {
    // The cast selects the Lite overload, whose body is empty, so no extensions are added.
    registerAllExtensions((ExtensionRegistryLite) registry);
  }

  public static void registerAllExtensions(ExtensionRegistryLite registry) {
  }
  static final Descriptors.Descriptor
    internal_static_google_rpc_Status_descriptor;
  static final
    GeneratedMessage.FieldAccessorTable internal_static_google_rpc_Status_fieldAccessorTable;

  public static Descriptors.FileDescriptor
  getDescriptor() {
    return descriptor;
  }
  private static  Descriptors.FileDescriptor
      descriptor;
  static {
    // This is serialized descriptor data; it is resolved against the dependency array below, so
    // that array must cover every file it imports.
    String[] descriptorData = {
      "\n\027google/rpc/status.proto\022\ngoogle.rpc\032\031google/protobuf/any" +
      ".proto\"f\n\006Status\022\022\n\004code\030\001 \001(\005R\004code\022\030\n\007" +
      "message\030\002 \001(\tR\007message\022.\n\007details\030\003 \003(\0132\024" +
      ".google.protobuf.AnyR\007detailsB\255\001\n\031com.con" +
      "nectrpc.google.rpcB\013StatusProtoP\001Z7google" +
      ".golang.org/genproto/googleapis/rpc/statu" +
      "s;status\370\001\001\242\002\003GRX\252\002\nGoogle.Rpc\312\002\nGoogle\\" +
      "Rpc\342\002\026Google\\Rpc\\GPBMetadata\352\002\013Google::R" +
      "pcb\006proto3"
    };
    descriptor = Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new Descriptors.FileDescriptor[] {
          com.google.protobuf.AnyProto.getDescriptor(),
        });
    // Index 0 picks the first message type declared in the parsed data.
    internal_static_google_rpc_Status_descriptor = getDescriptor().getMessageTypes().get(0);
    // The accessor names follow the message's field order and are matched to accessor methods by
    // name.
    internal_static_google_rpc_Status_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(
        internal_static_google_rpc_Status_descriptor,
        new String[] { "Code", "Message", "Details", });
    // Resolves the descriptor's features and fixes them before the descriptor is used elsewhere.
    descriptor.resolveAllFeaturesImmutable();
    com.google.protobuf.AnyProto.getDescriptor();
  }
}
